package com.ixnerio.pavdharia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; a weak reference, so the binder does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * get() returns null once the service has been collected; check before each use.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
