/*
 * Interface exposing a no-argument stop call and a boolean muted setter.
 */
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

public interface SoundCallback {
    void stop();

    void setMuted(boolean muted);
}
