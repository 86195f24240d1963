package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands a bound client the service itself. The reference is weak so a
 * client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
