/*
 * Keeps exactly one ServiceController per service class, created the first time it is needed, and
 * uses it for both binds and starts, so a test's service() call sees the same object the app talks
 * to. The constructor binds AudioService and AudioCacheService up front and registers their
 * binders with the shadow application, so the app's later bindService calls connect to those
 * instances. run and shutDown both end by idling the main looper, so work the services post is
 * handled before control returns to the test.
 */
package com.mivorio.dev137436.app330704;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the part of Android's host that Robolectric leaves out: runs the services the app starts
 * (one instance of each service, a new one per intent for an IntentService), answers the app's
 * binds with the real services' binders, gives every media source the player opens some media
 * info, and ends the services when the app is done.
 */
final class ServiceHost {

  /** The action the screen binds the playback service with. */
  static final String PLAYBACK_BIND_ACTION = "com.mivorio.dev137436.app330704.audio.action.START";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Keyed by service class; an IntentService is never put here, since each of its intents gets a
   * new instance.
   */
  private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
  /**
   * Goes up by one for every startCommand, so each start gets a new id, as on a device; the first
   * is 1.
   */
  private int startId;

  ServiceHost() {
    // Gives every source a 180000 ms length and no preparation delay, so prepare completes as soon
    // as the looper idles.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
    // The playback binder is registered both for the intent with the bind action and for the plain
    // component, so a bind with or without that action gets the same binder.
    IBinder playback = bind(new Intent(PLAYBACK_BIND_ACTION, null, app, AudioService.class));
    shadowOf(app).setComponentNameAndServiceForBindService(
        new Intent(app, AudioService.class).getComponent(), playback);
    bind(new Intent(app, AudioCacheService.class));
  }

  private IBinder bind(Intent intent) {
    // onBind is called on the kept instance, so later starts and service() calls reach the object
    // that handed out this binder.
    IBinder binder = controller(intent.getComponent().getClassName()).get().onBind(intent);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    return binder;
  }

  <T extends Service> T service(Class<T> type) {
    // Creates the service if nothing has asked for it yet.
    return type.cast(controller(type.getName()).get());
  }

  /**
   * Runs what the main thread has due, then every intent started meanwhile, until none is left.
   * Robolectric lists a bind's intent among the started ones; Android starts nothing for a bind,
   * so those (the playback bind action, or no action for a service that is not an IntentService:
   * the app binds no IntentService) are passed over.
   */
  void run() {
    // Idling first lets the last action's posted work start any services before the queue is read.
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      String action = intent.getAction();
      if (action != null ? !PLAYBACK_BIND_ACTION.equals(action)
          : IntentService.class.isAssignableFrom(load(intent.getComponent().getClassName()))) {
        start(intent);
      }
      // Idles after each intent, because what the service posts can queue further intents for this
      // loop to handle.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Ends the services, as Android does when the app's process goes. */
  void shutDown() {
    for (ServiceController<? extends Service> controller : running.values()) {
      controller.destroy();
    }
    // Clearing the map means a later service() call would create a new instance instead of
    // returning a destroyed one.
    running.clear();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @SuppressWarnings("unchecked")
  private void start(Intent intent) {
    String name = intent.getComponent().getClassName();
    Class<?> type = load(name);
    if (IntentService.class.isAssignableFrom(type)) {
      // Each intent is handled synchronously by a new instance that is then destroyed, so an
      // IntentService never lands in running.
      Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
    } else {
      controller(name).withIntent(intent).startCommand(0, ++startId);
    }
  }

  @SuppressWarnings("unchecked")
  private ServiceController<? extends Service> controller(String name) {
    Class<?> type = load(name);
    ServiceController<? extends Service> controller = running.get(type);
    if (controller == null) {
      // create runs onCreate once, when the class is first asked for.
      controller = Robolectric.buildService((Class<Service>) type).create();
      running.put(type, controller);
    }
    return controller;
  }

  private static Class<?> load(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }
}
