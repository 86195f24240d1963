// Stands in for the Flurry analytics agent and its builder; it sends nothing.
package com.flurry.android;

import android.content.Context;
import java.util.concurrent.Executor;

public final class FlurryAgent {

    /**
     * The settings the application hands to the agent; a holds its executor.
     */
    public static final class Builder {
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
     * Takes the caller's version.
     */
    public static void setVersionName(String version) {
    }

    /**
     * Starts the agent with the builder's settings.
     */
    public static void init(Executor executor, boolean b, int c, long d, boolean e, boolean f, int g, boolean h,
            Context context, String apiKey) {
    }
}
