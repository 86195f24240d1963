// Stands in for the Flurry analytics agent (renamed build: a, its builder a_2); it sends nothing.
package com.flurry.android;

import android.content.Context;
import java.util.concurrent.Executor;

public final class a {

    /**
     * The builder: a the executor; b log enabled, c log level, d session timeout in ms,
     * e crash reports, f pulse, g performance metrics, h include background sessions.
     */
    public static final class a_2 {
        public static Executor a;
        public boolean b;
        public int c;
        public long d;
        public boolean e;
        public boolean f;
        public int g;
        public boolean h;
    }

    /**
     * Names the origin (version) of the caller.
     */
    public static void a(String version) {
    }

    /**
     * Starts the agent with the builder's settings.
     */
    public static void a(Executor executor, boolean logEnabled, int logLevel, long sessionMillis,
            boolean crashReports, boolean pulse, int performanceMetrics, boolean backgroundSessions,
            Context context, String apiKey) {
    }
}
