package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import java.util.concurrent.Executor;

/**
 * The executor handed to the analytics agent: each task runs on a new thread.
 */
final class FlurryHelper$1 implements Executor {

    @Override
    public void execute(Runnable command) {
        new Thread(command).start();
    }
}
