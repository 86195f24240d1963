package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import java.util.concurrent.Executor;

/**
 * The executor handed to the analytics agent: each task runs on a new thread.
 */
final class FlurryExecutor implements Executor {

    @Override
    public void execute(Runnable command) {
        new Thread(command).start();
    }
}
