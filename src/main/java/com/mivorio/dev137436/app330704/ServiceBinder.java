/*
 * Wraps a service in a Binder so that a local client can reach it through serviceReference.
 */
package com.mivorio.dev137436.app330704;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the components bound to it. Only a weak reference is held, so a
 * client that keeps the binder does not keep a destroyed service alive; get() may return null.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service) {
    serviceReference = new WeakReference<>(service);
  }
}
