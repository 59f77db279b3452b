package com.apptimize;

import android.app.Activity;

/**
 * Wrap a delegate lifecycle callbacks listener
 */
class GuardedLifecycleCallbacks implements ActivityCallbacks2 {
  private final CacheManager condition;
  private final ActivityCallbacks2 delegate;

  public GuardedLifecycleCallbacks(CacheManager condition, ActivityCallbacks2 delegate) {
    this.condition = condition;
    this.delegate = delegate;
  }

  @Override
  public void onApplicationEvent() {
    if(this.condition == null || !this.condition.getEnabled()) {
      this.delegate.onApplicationEvent();
      if(this.condition != null && this.condition.getEnabled()) {
        ApptimizeStarter.start();
      }
    }

  }

  @Override
  public void onActivityChange(Activity activity) {
    if(this.condition == null || !this.condition.getEnabled()) {
      this.delegate.onActivityChange(activity);
      if(this.condition != null && this.condition.getEnabled()) {
        ApptimizeStarter.start();
      }
    }

  }

  @Override
  public void onActivityEvent(Activity activity) {
    if(this.condition == null || !this.condition.getEnabled()) {
      this.delegate.onActivityEvent(activity);
      if(this.condition != null && this.condition.getEnabled()) {
        ApptimizeStarter.start();
      }
    }

  }
}
