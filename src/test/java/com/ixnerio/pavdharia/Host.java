package com.ixnerio.pavdharia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app's services under Robolectric, which starts and binds none:
 * each started intent goes to its service (an IntentService's to its worker thread), and each
 * bindService connection gets the real service's binder.
 */
final class Host {
  /**
   * All services are created in this test's application.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<Class<?>, Service> services = new HashMap<>();
  private final List<Intent> bindIntents = new ArrayList<>();
  /**
   * Increased for each onStartCommand, so every start gets its own id, starting at 1.
   */
  private int startId;

  Host() {
    // The device's network is this machine: with no WebServer up, an http request is refused.
    if (System.getProperty("http.proxyHost") == null) {
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", "1");
    }
    // The cache first: the player binds it as it is created.
    bindable(AudioCacheService.class);
    bindable(AudioService.class);
  }

  private void bindable(Class<? extends Service> type) {
    Intent intent = new Intent(app, type);
    bindIntents.add(intent);
    // service(type) creates the service now, so its binder exists before anything binds.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
        new ComponentName(app, type), service(type).onBind(intent));
  }

  /** The running service of that class, created on first use. */
  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> type) {
    // One instance per class, shared by every bind and start.
    Service service = services.get(type);
    if (service == null) {
      service = Robolectric.buildService(type).create().get();
      services.put(type, service);
    }
    return (T) service;
  }

  /**
   * Robolectric lists each bindService intent among the started ones; a bare intent to a bound
   * service is taken for that, since a bare start of it does nothing.
   */
  private boolean isBind(Intent intent) {
    for (Intent bind : bindIntents) {
      // filterEquals compares action, data, type, class and categories, not extras. A start that
      // carries extras is therefore handled.
      if (bind.filterEquals(intent) && intent.getExtras() == null) {
        return true;
      }
    }
    return false;
  }

  /** Hands every started intent to its service until none is left, and idles the main looper. */
  void run() {
    shadowOf(Looper.getMainLooper()).idle();
    // Intents started while earlier ones are handled join the queue and are handled in the same
    // call.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (isBind(intent)) {
        continue;
      }
      try {
        Service service = service(Class.forName(intent.getComponent().getClassName())
            .asSubclass(Service.class));
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
          // An IntentService handles intents on its own looper, which is reached through its
          // private field. Idling that looper runs the handling before the next intent.
          Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
          shadowOf(worker).idle();
        }
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      // Replies posted to the main thread run before the next intent is handed over.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
