/*
 * Forwards foreground, background and return-to-foreground callbacks to a delegate
 * ForegroundListener, but only while the CacheManager condition is null or its getEnabled()
 * returns false. After forwarding, each callback checks the condition again and calls
 * ApptimizeStarter.start() if it is non-null and now reports enabled.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Wrap a delegate lifecycle callbacks listener
 */
class GuardedLifecycleCallbacks implements ForegroundListener {
  private final CacheManager condition;
  private final ForegroundListener delegate;

  public GuardedLifecycleCallbacks(CacheManager condition, ForegroundListener delegate) {
    this.condition = condition;
    this.delegate = delegate;
  }

  @Override
  public void onBackground() {
    if(this.condition == null || !this.condition.getEnabled()) {
      this.delegate.onBackground();
      // Reached only after getEnabled() returned false just above, so start() runs only if that
      // value turned true in between, for instance during the delegate call.
      if(this.condition != null && this.condition.getEnabled()) {
        ApptimizeStarter.start();
      }
    }

  }

  @Override
  public void onForeground(Activity activity) {
    if(this.condition == null || !this.condition.getEnabled()) {
      this.delegate.onForeground(activity);
      if(this.condition != null && this.condition.getEnabled()) {
        ApptimizeStarter.start();
      }
    }

  }

  @Override
  public void onReturnToForeground(Activity activity) {
    if(this.condition == null || !this.condition.getEnabled()) {
      this.delegate.onReturnToForeground(activity);
      if(this.condition != null && this.condition.getEnabled()) {
        ApptimizeStarter.start();
      }
    }

  }
}
