package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part of Android for the launcher and the tests: it creates the app's services, hands
 * their binders to bindService, and delivers each started intent to its service the way the
 * system does (an IntentService's intents run on its worker thread). Robolectric's MediaPlayer
 * is told that every source plays for two seconds.
 */
final class Host {
    static final String PKG = "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.";
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static Intent playerBind;
    private static Intent cacheBind;

    private Host() {
    }

    /**
     * Readies the services the activity binds; call before the activity is built.
     */
    static void start() {
        services.clear();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        playerBind = new Intent(PKG + "audio.action.START", null, app, AudioService.class);
        cacheBind = new Intent(app, AudioCacheService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(playerBind,
                new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(cacheBind,
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    /**
     * Delivers the started intents and runs the main thread until nothing is left to do.
     */
    static void run() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());

        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();

            if (intent == null) {
                return;
            }

            // Robolectric lists a bindService intent among the started ones; the system would not
            // start the service for it.
            if (! intent.filterEquals(playerBind) && ! intent.filterEquals(cacheBind)) {
                deliver(intent);
            }
        }
    }

    static void deliver(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, 1);

            if (service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }

            shadowOf(Looper.getMainLooper()).idle();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
