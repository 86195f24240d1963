package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.content.Context;

/**
 * The titles of the activities listed in activity_000_classes, by the same index.
 */
public final class ActivityTitles {
    private static final int[] TITLES = {R.string.Audio231189_activity_title};

    private ActivityTitles() {
    }

    /**
     * An index outside the list gives the application's name.
     */
    public static String getTitle(Context context, int classIndex) {
        return context.getString(classIndex >= 0 && classIndex < TITLES.length ? TITLES[classIndex] : R.string.app_name);
    }
}
