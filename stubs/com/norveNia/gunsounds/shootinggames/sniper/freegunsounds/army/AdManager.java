// Stands in for the ad network's manager: it shows no ad.
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    static final class Holder {
        static final AdManager INSTANCE = new AdManager();
    }

    private AdManager() {
    }

    /**
     * Leaves the ad layout empty.
     */
    static void showContentAd(Activity activity, LinearLayout adLayout) {
    }

    static void refreshAds() {
    }
}
