// Stands in for the licence check's server, which always refuses.
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.app.Activity;

final class LicenseHelper {

    /**
     * No licence is ever granted: null.
     */
    static Object getLicense(Activity activity) {
        return null;
    }
}
