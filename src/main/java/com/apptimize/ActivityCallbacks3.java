package com.apptimize;

import android.app.Activity;

public interface ActivityCallbacks3 {
    void onForeground();

    void onActivityChanged(Activity activity);
}
