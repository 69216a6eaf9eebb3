package com.dorvario.core;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorvario.core.callbacks.Callback;

// class to handle asking for permissions.
public class PermissionHandler {
    private static final String TAG = PermissionHandler.class.getSimpleName();

    private static final boolean LOG = true;

    // request codes
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 9900;
    /**
     * Request codes are passed to requestPermissions and come back as requestCode. Each must be
     * distinct and have a case in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 9901;
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 9902;
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 9903;

    /**
     * Pending callbacks belong to this instance, so the result must be delivered to the same
     * handler that made the request. A new request of the same kind replaces the earlier pair.
     */
    private Callback callbackCamera, callbackStorage, callbackLocation;
    private Callback callbackCameraDenied, callbackStorageDenied, callbackLocationDenied;

    /**
     * Denial state is static and shared by every handler. The flags are set on denial and never
     * cleared here, so only the timestamp limits their effect.
     */
    private static boolean camera_denied = false, storage_denied = false, audio_denied = false, location_denied = false;
    /**
     * Each timestamp starts a deny_delay_ms window. A denial at 5000 ms makes the matching check
     * return false for calls before 6000 ms, without asking the platform.
     */
    private static long camera_denied_time_ms, storage_denied_time_ms, audio_denied_time_ms, location_denied_time_ms;

    // don't allow a permission to be requested again immediately after it was denied
    private static final long deny_delay_ms = 1000;

    /**
     * The request is made in onDismiss, so it fires however the dialog closes, not only on OK. An
     * unknown code shows nothing and requests nothing.
     */
    private void showRequestPermissionRationale(final DorvarioCoreActivity activity, final int permission_code) {
        Log.d(TAG, "showRequestPermissionRational: " + permission_code);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e(TAG, "shouldn't be requesting permissions for pre-Android M!");
            return;
        }
        boolean show = true;
        // Stays 0 only on the default path, where show is false, so setMessage never receives 0.
        int message = 0;
        final String[] permissions;
        switch( permission_code ) {
            case MY_PERMISSIONS_REQUEST_CAMERA:
                Log.d(TAG, "display rationale for camera permission");
                permissions = new String[]{Manifest.permission.CAMERA};
                message = R.string.permission_rationale_camera;
                break;
            case MY_PERMISSIONS_REQUEST_STORAGE:
                Log.d(TAG, "display rationale for storage permission");
                permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                message = R.string.permission_rationale_storage;
                break;
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO:
                Log.d(TAG, "display rationale for record audio permission");
                permissions = new String[]{Manifest.permission.RECORD_AUDIO};
                message = R.string.permission_rationale_record_audio;
                break;
            case MY_PERMISSIONS_REQUEST_LOCATION:
                Log.d(TAG, "display rationale for location permission");
                permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                message = R.string.permission_rationale_location;
                break;
            default:
                Log.e(TAG, "showRequestPermissionRational unknown permission_code: " + permission_code);
                permissions = null;
                show = false;
                break;
        }
        if( show ) {
            new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_rationale_title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Log.d(TAG, "requesting permission...");
                        ActivityCompat.requestPermissions(activity, permissions, permission_code);
                    }
            })
            .show();
        }
    }

    /**
     * Static so callers can check without a handler. Before Android M permissions are granted at
     * install, so true is returned without checking.
     */
    public static boolean checkSelfPermissionCamera(Context context) {
        Log.d(TAG, "requestCameraPermission");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e(TAG, "shouldn't be requesting permissions for pre-Android M!");
            return true;
        }

        // don't allow a permission to be requested again immediately after it was denied
        if( camera_denied && System.currentTimeMillis() < camera_denied_time_ms + deny_delay_ms ) {
            Log.d(TAG, "too soon since user last denied permission");
            return false;
        }

        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only when already granted. False means a request or rationale dialog was started, and
     * the outcome arrives later through onRequestPermissionsResult, or, within the deny window,
     * that nothing was requested.
     */
    public boolean requestCameraPermission(DorvarioCoreActivity activity, Callback callbackCamera, Callback callbackCameraDenied) {
        if( ! checkSelfPermissionCamera(activity) ) {
            // the check is also false within the deny window, but then nothing is requested
            if( camera_denied && System.currentTimeMillis() < camera_denied_time_ms + deny_delay_ms ) {
                return false;
            }
            // Stored before requesting so they are in place when the result arrives.
            this.callbackCamera = callbackCamera;
            this.callbackCameraDenied = callbackCameraDenied;
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale( activity, Manifest.permission.CAMERA ) ) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showRequestPermissionRationale(activity, MY_PERMISSIONS_REQUEST_CAMERA);
            }
            else {
                // No explanation needed, we can request the permission.
                Log.d(TAG, "requesting camera permission...");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
            }
            return false;
        }
        return true;
    }

    public static boolean checkSelfPermissionStorage(Context context) {
        Log.d(TAG, "requestStoragePermission");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e(TAG, "shouldn't be requesting permissions for pre-Android M!");
            return true;
        }
        // From Android Q on this returns true without asking, so requestStoragePermission never
        // requests there.
        if( useScopedStorage() ) {
            Log.e(TAG, "shouldn't be requesting permissions for scoped storage!");
            return true;
        }

        // don't allow a permission to be requested again immediately after it was denied
        if( storage_denied && System.currentTimeMillis() < storage_denied_time_ms + deny_delay_ms ) {
            Log.d(TAG, "too soon since user last denied permission");
            return false;
        }

        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean requestStoragePermission(DorvarioCoreActivity activity, Callback callbackStorage, Callback callbackStorageDenied) {
        if( ! checkSelfPermissionStorage(activity) ) {
            // the check is also false within the deny window, but then nothing is requested
            if( storage_denied && System.currentTimeMillis() < storage_denied_time_ms + deny_delay_ms ) {
                return false;
            }
            this.callbackStorage = callbackStorage;
            this.callbackStorageDenied = callbackStorageDenied;
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale( activity, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showRequestPermissionRationale(activity, MY_PERMISSIONS_REQUEST_STORAGE);
            }
            else {
                // No explanation needed, we can request the permission.
                Log.d(TAG, "requesting storage permission...");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_STORAGE);
            }
            return false;
        }
        return true;
    }

    public static boolean useScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean checkSelfPermissionRecordAudio(Context context) {
        Log.d(TAG, "requestRecordAudioPermission");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e(TAG, "shouldn't be requesting permissions for pre-Android M!");
            return true;
        }

        // don't allow a permission to be requested again immediately after it was denied
        if( audio_denied && System.currentTimeMillis() < audio_denied_time_ms + deny_delay_ms ) {
            Log.d(TAG, "too soon since user last denied permission");
            return false;
        }

        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Takes no callbacks, so its result only records a denial.
     */
    public boolean requestRecordAudioPermission(DorvarioCoreActivity activity) {
        if( ! checkSelfPermissionRecordAudio(activity) ) {
            // the check is also false within the deny window, but then nothing is requested
            if( audio_denied && System.currentTimeMillis() < audio_denied_time_ms + deny_delay_ms ) {
                return false;
            }
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale( activity, Manifest.permission.RECORD_AUDIO) ) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showRequestPermissionRationale(activity, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            }
            else {
                // No explanation needed, we can request the permission.
                Log.d(TAG, "requesting record audio permission...");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            }
            return false;
        }
        return true;
    }

    public static boolean checkSelfPermissionLocation(Context context) {
        Log.d(TAG, "requestLocationPermission");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e(TAG, "shouldn't be requesting permissions for pre-Android M!");
            return true;
        }

        // don't allow a permission to be requested again immediately after it was denied
        if( location_denied && System.currentTimeMillis() < location_denied_time_ms + deny_delay_ms ) {
            Log.d(TAG, "too soon since user last denied permission");
            return false;
        }

        // Only fine location counts. A grant of coarse alone returns false and leads to a new
        // request for both.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean requestLocationPermission(DorvarioCoreActivity activity, Callback callbackLocation, Callback callbackLocationDenied) {
        if( ! checkSelfPermissionLocation(activity) ) {
            // the check is also false within the deny window, but then nothing is requested
            if( location_denied && System.currentTimeMillis() < location_denied_time_ms + deny_delay_ms ) {
                return false;
            }
            this.callbackLocation = callbackLocation;
            this.callbackLocationDenied = callbackLocationDenied;
            // Should we show an explanation if the user has just previously denied either of these permissions?
            if(
                ActivityCompat.shouldShowRequestPermissionRationale( activity, Manifest.permission.ACCESS_FINE_LOCATION )
                || ActivityCompat.shouldShowRequestPermissionRationale( activity, Manifest.permission.ACCESS_COARSE_LOCATION ) )
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showRequestPermissionRationale(activity, MY_PERMISSIONS_REQUEST_LOCATION);
            }
            else {
                // No explanation needed, we can request the permission.
                Log.d(TAG, "requesting location permissions...");
                // Both are requested under one code. The result handler reads grantResults[0],
                // which is the fine location entry because it comes first here.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return false;
        }
        return true;
    }

    /**
     * Must be called by the activity with the platform's result. An empty grantResults, as when
     * the request is interrupted, is treated as a denial, and only the first entry is checked.
     */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult: requestCode " + requestCode);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e(TAG, "shouldn't be requesting permissions for pre-Android M!");
            return;
        }
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "camera permission granted");
                    // Callbacks stay set after use until the next request of the same kind
                    // replaces them or an unknown code clears them.
                    if( callbackCamera != null ) {
                        callbackCamera.call();
                    }
                }
                else {
                    Log.d(TAG, "camera permission denied");
                    // Starts the deny window that checkSelfPermissionCamera enforces.
                    camera_denied = true;
                    camera_denied_time_ms = System.currentTimeMillis();
                    if( callbackCameraDenied != null ) {
                        callbackCameraDenied.call();
                    }
                }
                break;
            case MY_PERMISSIONS_REQUEST_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "storage permission granted");
                    if( callbackStorage != null ) {
                        callbackStorage.call();
                    }
                }
                else {
                    Log.d(TAG, "storage permission denied");
                    storage_denied = true;
                    storage_denied_time_ms = System.currentTimeMillis();
                    if( callbackStorageDenied != null ) {
                        callbackStorageDenied.call();
                    }
                }
                break;
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "record audio permission granted");
                }
                else {
                    Log.d(TAG, "record audio permission denied");
                    audio_denied = true;
                    audio_denied_time_ms = System.currentTimeMillis();
                }
                break;
            case MY_PERMISSIONS_REQUEST_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "location permission granted");
                    if( callbackLocation != null ) {
                        callbackLocation.call();
                    }
                }
                else {
                    Log.d(TAG, "location permission denied");
                    location_denied = true;
                    location_denied_time_ms = System.currentTimeMillis();
                    Log.d(TAG, "location permission not available, so switch location off");
                    if( callbackLocationDenied != null ) {
                        callbackLocationDenied.call();
                    }
                }
                break;
            default:
                Log.e(TAG, "unknown requestCode " + requestCode);
                // An unknown code drops every pending callback of this handler, including those
                // for requests still outstanding.
                callbackCamera = null;
                callbackCameraDenied = null;
                callbackLocation = null;
                callbackLocationDenied = null;
                callbackStorage = null;
                callbackStorageDenied = null;
                break;
        }
    }
}
