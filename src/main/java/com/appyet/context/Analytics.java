/*
 * Stand-in for the analytics service: it sends nothing anywhere, it only logs the screen shown.
 */
package com.appyet.context;

import android.util.Log;

import app.base.constant.types.AnalyticsScreen;

public class Analytics {

    public void trackScreen(AnalyticsScreen screen) {
        Log.i("Analytics", "screen " + screen);
    }
}
