/*
 * Tests PermissionHandler through the handler field of a started TestActivity. Results are fed in
 * by calling activity.onRequestPermissionsResult, so the activity's forwarding is exercised too.
 * Robolectric shadows record each requested permission and grant permissions at the application.
 * The tests check the request code per permission and the deny window that holds back repeat
 * requests and self checks. They also cover storage needing no request, location asking for fine
 * and coarse together, the rationale dialog, and results whose code matches no request.
 */
package com.dorvario.core;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.dorvario.core.DorvarioCoreApplicationTest.TestActivity;
import com.dorvario.core.callbacks.Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = DorvarioCoreApplicationTest.TestApp.class)
public class PermissionHandlerTest {
    /**
     * Each test instance gets a new activity and handler, but the deny state reaches across
     * activities, hence the wait in the camera test.
     */
    private final TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
    private final PermissionHandler handler = activity.permissionHandler;
    // calls[0] counts granted callbacks, calls[1] denied ones
    private final int[] calls = new int[2];
    /**
     * Both counters are compared in one array, so {1, 0} means one grant and no denial.
     */
    private final Callback granted = () -> calls[0]++;
    private final Callback denied = () -> calls[1]++;

    private PermissionsRequest lastRequest() {
        // Returns null when nothing has been requested, as the storage and rationale tests check.
        return shadowOf(activity).getLastRequestedPermission();
    }

    private void grant(String... permissions) {
        // Granting at the application makes the permission report as held without any request.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void cameraRequestDeliversGrantAndDenialThroughActivity() throws InterruptedException {
        // False means the permission isn't held and a request was started.
        assertFalse(handler.requestCameraPermission(activity, granted, denied));
        assertEquals(9900, lastRequest().requestCode);
        assertArrayEquals(new String[]{CAMERA}, lastRequest().requestedPermissions);
        activity.onRequestPermissionsResult(9900, new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        assertArrayEquals(new int[]{1, 0}, calls);
        // an interrupted request has no results and counts as a denial
        activity.onRequestPermissionsResult(9900, new String[0], new int[0]);
        assertArrayEquals(new int[]{1, 1}, calls);
        // no new request within the deny window
        PermissionsRequest request = lastRequest();
        assertFalse(handler.requestCameraPermission(activity, granted, denied));
        // The same request object means no new request was made.
        assertSame(request, lastRequest());
        grant(CAMERA);
        // Even though the camera is granted, the check stays false during the deny window.
        assertFalse(PermissionHandler.checkSelfPermissionCamera(activity));
        // the window ends, so other tests that request the camera don't see it
        Thread.sleep(1100);
        // Once the wait outlasts the window, the grant is reported.
        assertTrue(PermissionHandler.checkSelfPermissionCamera(activity));
    }

    @Test
    public void storageNeedsNoRequestUnderScopedStorage() {
        // Returns true at once and starts no request.
        assertTrue(handler.requestStoragePermission(activity, granted, denied));
        assertNull(lastRequest());
    }

    @Test
    public void recordAudioDenialIsRecorded() {
        // This overload takes no callbacks and is expected to use request code 9902.
        assertFalse(handler.requestRecordAudioPermission(activity));
        assertEquals(9902, lastRequest().requestCode);
        PermissionsRequest request = lastRequest();
        // The denial alone blocks the next request, and it blocks the self check even after a
        // grant.
        activity.onRequestPermissionsResult(9902, new String[]{RECORD_AUDIO}, new int[]{PERMISSION_DENIED});
        assertFalse(handler.requestRecordAudioPermission(activity));
        assertSame(request, lastRequest());
        grant(RECORD_AUDIO);
        assertFalse(PermissionHandler.checkSelfPermissionRecordAudio(activity));
    }

    @Test
    public void locationAsksFineAndCoarseUntilFineIsGranted() {
        // Coarse location alone doesn't count: the request still asks for both permissions, fine
        // first.
        grant(ACCESS_COARSE_LOCATION);
        assertFalse(handler.requestLocationPermission(activity, granted, denied));
        assertEquals(9903, lastRequest().requestCode);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, lastRequest().requestedPermissions);
        // Both permissions granted gives exactly one granted callback.
        activity.onRequestPermissionsResult(9903, lastRequest().requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertArrayEquals(new int[]{1, 0}, calls);
        grant(ACCESS_FINE_LOCATION);
        // With fine location granted, the request returns true.
        assertTrue(handler.requestLocationPermission(activity, granted, denied));
        // a later denial holds back the next request for the deny window
        PermissionsRequest request = lastRequest();
        // A later denial for code 9903 still reaches the denied callback and starts the deny
        // window.
        activity.onRequestPermissionsResult(9903, request.requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertArrayEquals(new int[]{1, 1}, calls);
        assertFalse(handler.requestLocationPermission(activity, granted, denied));
        assertSame(request, lastRequest());
    }

    @Test
    public void rationaleDialogRequestsOnDismiss() {
        // A rationale is shown before the system request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertFalse(handler.requestCameraPermission(activity, granted, denied));
        // Nothing is requested while the dialog is open.
        assertNull(lastRequest());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_rationale_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.permission_rationale_camera), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        // The dismiss listener runs from a message on the main looper, so the looper must idle
        // before the request appears.
        shadowOf(getMainLooper()).idle();
        assertEquals(9900, lastRequest().requestCode);
    }

    @Test
    public void unknownRequestCodeDropsPendingCallbacks() {
        handler.requestCameraPermission(activity, granted, denied);
        // A result with an unknown code drops the pending callbacks, so the matching result after
        // it calls neither.
        activity.onRequestPermissionsResult(1234, new String[0], new int[0]);
        activity.onRequestPermissionsResult(9900, new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        assertArrayEquals(new int[]{0, 0}, calls);
    }
}
