/*
 * Keeps the running application and its Resources in statics so the static getters work anywhere
 * once onCreate has run. The base context is wrapped with a locale taken from the static language
 * field. The current activity is held on the instance and read through static accessors. A
 * lifecycle tracker counts started activities to detect when the app goes to the background and
 * when an activity starts again afterwards.
 */
package com.dorvario.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.dorvario.core.utils.LocaleHelper;

import net.danlew.android.joda.JodaTimeAndroid;

public abstract class DorvarioCoreApplication extends Application {
    private static final String LOG_TAG = DorvarioCoreApplication.class.getSimpleName();

    // constants
    public static String PRIVATE_PATH = "game";

    // app-specific details
    public static String APP_IDENTIFIER = "dorvario_app_secret";
    public static String APP_VERSION = "1.0.0";
    public static int APP_GAMETYPE = 1;

    public static boolean wasInBackground;

    private DorvarioCoreActivity currentActivity;

    // the resource and app context
    private static DorvarioCoreApplication instance;
    private static Resources res;
    private static boolean isTablet;

    /**
     * Read only in attachBaseContext, so it must be set before the system attaches the context for
     * the locale to apply.
     */
    public static String language = "";

    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so the locale is applied before any resource
        // lookup in this class.
        super.attachBaseContext(LocaleHelper.INSTANCE.setLocale(base, language));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(LOG_TAG, "Application " + getClass().getSimpleName() + " onCreate");
        // Assigned first because getCurrentActivity and setCurrentActivity dereference instance
        // and would throw NullPointerException before this point.
        instance = this;

        res = getResources();

        registerActivityLifecycleCallbacks(new AppLifecycleTracker());

        // Taken from a boolean resource, so the value follows the device's resource qualifiers
        // rather than any runtime check.
        isTablet = res.getBoolean(R.bool.isTablet);
    }

    public static void setAppIdentifier(String app_identifier) {
        DorvarioCoreApplication.APP_IDENTIFIER = app_identifier;
    }

    public static void setAppVersion(String app_version) {
        DorvarioCoreApplication.APP_VERSION = app_version;
    }

    public static void setAppGametype(int app_gametype) {
        DorvarioCoreApplication.APP_GAMETYPE = app_gametype;
    }

    protected void initJodaTime() {
        JodaTimeAndroid.init(this);
    }

    public static DorvarioCoreApplication getAppContext() {
        return instance;
    }

    public static Resources getRes() {
        return res;
    }

    public static boolean isTablet() {
        return isTablet;
    }

    public static DorvarioCoreActivity getCurrentActivity() {
        return instance.getDorvarioActivity();
    }
    public static void setCurrentActivity(DorvarioCoreActivity activity) {
        // A null activity on either side is logged as "<unset>".
        String old_name = (instance.getDorvarioActivity() != null) ? instance.getDorvarioActivity().getClass().getSimpleName() : "<unset>";
        String new_name = (activity != null) ? activity.getClass().getSimpleName() : "<unset>";
        instance.setDorvarioActivity(activity);
        Log.d(LOG_TAG, "The current activity changed from " + old_name + " to " + new_name);
    }
    /**
     * False for any context that is not a DorvarioCoreActivity, such as the application context.
     */
    public static boolean isActivityVisible(Context context) {
        // The cast is reached only when instanceof holds, so it cannot throw.
        return (context instanceof DorvarioCoreActivity)
                && ((DorvarioCoreActivity)context).isActivityVisible();
    }

    public DorvarioCoreActivity getDorvarioActivity() {
        return currentActivity;
    }

    public void setDorvarioActivity(DorvarioCoreActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    protected void appWentBackground() {
        wasInBackground = true;
    }

    /**
     * Empty hook for subclasses, called from onActivityStarted while wasInBackground is set.
     */
    protected void appWasInBackground() {
    }

    private class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * Counts started minus stopped activities. Android starts the next activity before
         * stopping the previous one, so a switch goes 1 to 2 to 1 and never reaches 0. Only
         * stopping the last visible activity gives 0.
         */
        private int numStarted = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            numStarted++;
            // The flag is static and shared with appWentBackground, which sets it.
            if (DorvarioCoreApplication.wasInBackground) {
                appWasInBackground();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            numStarted--;
            // Reaching 0 means no activity remains started, which counts as moving to the
            // background.
            if (numStarted == 0) {
                // app went to background
                appWentBackground();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}

    }
}
