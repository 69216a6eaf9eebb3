/*
 * Tracks whether the activity is in the foreground, between onResume and onPause, and makes each
 * resumed activity the one the application reports as current. Permission results from the
 * platform are passed on to the shared handler, which subclasses use to make their requests.
 */
package com.dorvario.core;

import android.app.Activity;

public abstract class DorvarioCoreActivity extends Activity {
    // subclasses request permissions through this handler, which receives the platform's results.
    protected final PermissionHandler permissionHandler = new PermissionHandler();

    private boolean activityVisible;

    /**
     * True between onResume and onPause.
     */
    public boolean isActivityVisible() {
        return activityVisible;
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
        // Each resume registers again, so the activity resumed last is the current one.
        DorvarioCoreApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityVisible = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The handler gets only the request code and the grant results, not the permission names.
        permissionHandler.onRequestPermissionsResult(requestCode, grantResults);
    }
}
