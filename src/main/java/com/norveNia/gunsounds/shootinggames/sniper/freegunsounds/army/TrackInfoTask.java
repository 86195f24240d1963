package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A lookup behind the track info dialog. The activity keeps the running one so that cancelling
 * the waiting dialog, or destroying the activity, can cancel it; a cancelled task calls back
 * nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * Reads the ID3v2.3 or ID3v2.4 tag at the start of the stream: TPE1 artist, TALB album, TYER
     * or TDRC year. Null when the stream starts with no such tag.
     */
    static TrackInfo readId3(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        data.readFully(header);

        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || header[3] < 3) {
            return null;
        }

        int version = header[3];
        byte[] tag = new byte[synchsafe(header, 6)];
        data.readFully(tag);
        TrackInfo info = new TrackInfo();
        int pos = 0;

        // Each frame is a 4-letter id, a size (synchsafe in 2.4), 2 flag bytes and its data. The
        // padding after the last frame starts with a zero byte.
        while (pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            int size = (version == 4) ? synchsafe(tag, pos + 4) :
                    ((tag[pos + 4] & 0xff) << 24) | ((tag[pos + 5] & 0xff) << 16) |
                            ((tag[pos + 6] & 0xff) << 8) | (tag[pos + 7] & 0xff);
            pos += 10;

            if (size <= 0 || pos + size > tag.length) {
                break;
            }

            if ("TPE1".equals(id)) {
                info.artist = readText(tag, pos, size);
            } else if ("TALB".equals(id)) {
                info.album = readText(tag, pos, size);
            } else if ("TYER".equals(id) || "TDRC".equals(id)) {
                info.year = readText(tag, pos, size);
            }

            pos += size;
        }

        return info;
    }

    /** Four bytes of 7 bits each, high byte first. */
    private static int synchsafe(byte[] bytes, int offset) {
        return ((bytes[offset] & 0x7f) << 21) | ((bytes[offset + 1] & 0x7f) << 14) |
                ((bytes[offset + 2] & 0x7f) << 7) | (bytes[offset + 3] & 0x7f);
    }

    /**
     * A text frame: an encoding byte (0 Latin-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8), then
     * the text. Only the text before the first terminator is kept.
     */
    private static String readText(byte[] tag, int offset, int size) {
        Charset[] charsets = { StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
                StandardCharsets.UTF_16BE, StandardCharsets.UTF_8 };
        Charset charset = charsets[(tag[offset] >= 0 && tag[offset] <= 3) ? tag[offset] : 0];
        String text = new String(tag, offset + 1, size - 1, charset);
        int end = text.indexOf('\0');
        return (end >= 0) ? text.substring(0, end) : text;
    }
}
