package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

/**
 * Application-wide singleton, created at start-up through its holder.
 */
public final class InfoHelper {
    static final class Holder {
        static final InfoHelper INSTANCE = new InfoHelper();
    }

    private InfoHelper() {
    }
}
