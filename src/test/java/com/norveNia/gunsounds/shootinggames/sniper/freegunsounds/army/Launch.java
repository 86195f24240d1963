/*
 * Runs the app under Robolectric with native graphics and writes what its first screen shows to
 * two files under target. Host.start registers the service binders before the activity is set up,
 * so the bindService calls made during create, start and resume reach them; Host.run then delivers
 * the intents started along the way. The decor view is drawn into a bitmap saved as PNG, and dump
 * writes the action bar title and a line for each visible view with an id.
 */
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * Starts the app as Android does (the application, then Audio231189 through create, start and
 * resume with its services bound) and leaves target/launch.png and target/launch.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        Host.start();
        Audio231189 activity = Robolectric.buildActivity(Audio231189.class).setup().get();
        Host.run();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));

        try (FileOutputStream png = new FileOutputStream("target/launch.png");
             PrintWriter text = new PrintWriter("target/launch.txt")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            text.println("title: " + activity.getActionBar().getTitle());
            dump(activity.findViewById(android.R.id.content), text);
        }
    }

    /**
     * A hidden view ends the walk for its whole subtree. Views without an id print nothing, but
     * their children are still visited, and a ViewGroup's own id is never printed.
     */
    private static void dump(View view, PrintWriter text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }

        if (view instanceof TextView && view.getId() != View.NO_ID) {
            text.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        } else if (view.getId() != View.NO_ID && ! (view instanceof ViewGroup)) {
            text.println(view.getResources().getResourceEntryName(view.getId()) + (view.isEnabled() ? "" : " (disabled)"));
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
