/*
 * Tracks activity lifecycle for an Application and routes events to a class-loader-backed store.
 * The constructor always registers ActivityCallbacks through AppHooks, then stops early when
 * HookRegistry is not running, which leaves the store null. Otherwise it wraps the class loader
 * and, if an activity already holds window focus, posts a DeferredActivityTask for it. getInstance
 * builds the tracker by running ApplicationTrackerFactory through EventDispatcher.enqueueSync and
 * reading the result back from an AtomicReference.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class LifecycleTracker implements TrackerHost {
  /**
   * Copy-on-write list, so a reader iterating it sees a fixed snapshot even while addListener
   * appends.
   */
  List<ActivityLifecycleListener> listeners = new CopyOnWriteArrayList();

  /**
   * Stays null when the constructor returns early, and dispatchEvent then drops every event.
   */
  private ClassLoaderHolder store;

  private static final String logTag = LifecycleTracker.class.getSimpleName();
  /**
   * Filled by the static block below; getInstance logs index 0, and the constructor logs index 1
   * when hooks are not running.
   */
  private static final String[] strings;

  LifecycleTracker(Application application, ClassLoader classLoader) {
    ActivityCallbacks callbacks = new ActivityCallbacks(this);
    // Registration happens before the running check, so the callbacks stay registered even when
    // construction stops early.
    AppHooks.registerCallbacks(application, callbacks);
    if(!HookRegistry.isRunning()) {
      Logger.info(logTag, String.format(strings[1]));
      return;
    }
    this.store = new ClassLoaderHolder(classLoader);
    // Only an activity that currently holds window focus is passed on, and it is handled through
    // EventDispatcher.post rather than inline.
    if(MainThreadPoster.currentActivityHasWindowFocus(application)) {
      Activity activity = MainThreadPoster.getCurrentActivity(application);
      if(activity != null) {
        EventDispatcher.post(new DeferredActivityTask(this, callbacks, activity));
      }
    }

  }

  public static LifecycleTracker getInstance(Context context) {
    // No tracker exists below API level 14; callers get null.
    if(Build.VERSION.SDK_INT < 14) {
      return null;
    } else {
      Context applicationContext = context.getApplicationContext();
      // Only an Application instance is accepted; any other application context logs an error and
      // yields null.
      if(applicationContext instanceof Application) {
        AtomicReference trackerRef = new AtomicReference();
        // The factory stores its tracker in trackerRef, and get() returns null if nothing was
        // stored by the time it is read.
        EventDispatcher.enqueueSync(new ApplicationTrackerFactory(applicationContext, context, trackerRef));
        return (LifecycleTracker)trackerRef.get();
      } else {
        Logger.error(logTag, strings[0]);
        return null;
      }
    }
  }

  @Override
  public void onActivity(Activity activity) {

  }

  @Override
  public synchronized void addListener(ActivityLifecycleListener listener) {
    this.listeners.add(listener);
  }

  @Override
  public void dispatchEvent(Event data) {
    if(this.store != null) {
      this.store.dispatch(data);

    }
  }

  // Decodes the string table.
  static {
    String[] table = new String[2] ;
    int offset = 0;

    int n = -1;                                                 String s = ""; int i; char[] ca; int cl; int k;
    decode:
    while (true) {
      ca = s.toCharArray(); cl = ca.length; k = 0;
      for (; k < cl; ++k) {
        char c = ca[k];
        // Each char is XORed with a key chosen by its index mod 5, so the key sequence repeats
        // every five chars; index 7, for example, uses the key for case 2.
        switch (k % 5) {
          case 0:
            i = 31;
            break;
          case 1:
            i = 97;
            break;
          case 2:
            i = 55;
            break;
          case 3:
            i = 126;
            break;
          default:
            i = 104;
            break;
        }
        ca[k] = (char) (c ^ i);
      }
      s = new String(ca).intern();
      // n starts at -1, so the first pass fills slot 0 and moves to slot 1, and the second pass (n
      // = 0) fills slot 1 and leaves the loop.
      switch (n) {
        case 0: table[offset] = s; break decode;
        default: table[offset] = s; offset = 1; s = ""; n = 0;
          break;
      }
    }
    strings = table;
  }
}
