package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.os.Handler;

/**
 * Runs a task every intervalMillis on the main thread while running is set. The owner posts
 * tickRunnable to start it and removes it to stop it.
 */
public class IntervalTimer {
    boolean running;
    final Handler handler = new Handler();
    long intervalMillis = 500;
    final Runnable tickRunnable;

    public IntervalTimer(final Runnable task) {
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                task.run();

                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
