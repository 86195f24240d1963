package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

/**
 * Start-up work of the application.
 */
final class AppInitializer {
    private AppInitializer() {
    }

    static void init() {
        Playlist.ensureInitialized();
    }
}
