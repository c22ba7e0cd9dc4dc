/*
 * Robolectric tests of the GPS row on the dashboard's device list. They cover switching it on with
 * the location provider on or off, the result handed back from the location settings screen, the
 * prompt shown after a cancelled resolution, a refused location permission, and switching GPS off.
 * They also check that SyncDataService uploads the last known location to the HealthServer. Each
 * test sets the permission, provider or preference state before launching, then drives the row
 * through ScreenTestBase's helpers and polls until the screen settles.
 */
package com.teltevia.android.web2rk.dashboard.Connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.teltevia.android.web2rk.NetworkCall.SyncDataService;
import com.teltevia.android.web2rk.R;
import com.teltevia.android.web2rk.dashboard.DashboardControllerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class GpsTest extends ScreenTestBase {

    /**
     * Tests set the GPS provider state and the last known location on this manager's shadow.
     */
    LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Switches GPS on with the permission granted and the provider as given; returns the resolution started, if any. */
    ShadowActivity.IntentForResult switchGpsOn(boolean providerOn) {
        // The permission is granted up front so the toggle goes straight to the settings check;
        // aRefusedPermissionShowsThePermissionsError covers the request path instead.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The provider state decides the outcome of the toggle: on connects at once, off makes the
        // app start a resolution for result.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, providerOn);
        launchAndWaitForList();
        toggle("GPS");
        // Robolectric gives null here when no activity was started for result, which is what the
        // provider-on case expects.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void gpsOnWithTheProviderOnConnectsWithLocationOn() {
        // Null means no settings screen was opened, because the provider was already on.
        assertEquals(null, switchGpsOn(true));
        waitFor(() -> isOn("GPS"));
        assertEquals("Location On", status("GPS"));
    }

    @Test
    public void theResolutionsOkConnectsGps() {
        ShadowActivity.IntentForResult resolution = switchGpsOn(false);
        // The resolution opens the system location settings screen under the app's
        // REQUEST_PERMISSION_GPS code.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, resolution.intent.getAction());
        assertEquals(DashboardControllerActivity.REQUEST_PERMISSION_GPS, resolution.requestCode);

        // The shadowed provider is still off when RESULT_OK comes back, so the row ends switched
        // on while its status reads "Location Off".
        shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_OK, null);
        waitFor(() -> isOn("GPS"));
        assertEquals("Location Off", status("GPS"));
    }

    @Test
    public void aCancelledResolutionPromptsForTheSettingsWhichCheckAgainOnReturn() {
        ShadowActivity.IntentForResult resolution = switchGpsOn(false);
        // A cancelled resolution should leave an AlertDialog whose message is the gpspermission
        // string.
        shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_CANCELED, null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.gpspermission), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());

        // idle() runs any work the click posted to the main looper before the started activity is
        // read.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DashboardControllerActivity.REQUEST_PERMISSIONFROM_GPS, settings.requestCode);
        // The provider is switched on before the settings screen returns. The app re-checks on
        // return even with RESULT_CANCELED and finds it on, so the status reads "Location On".
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> isOn("GPS"));
        assertEquals("Location On", status("GPS"));
    }

    @Test
    public void aRefusedPermissionShowsThePermissionsError() {
        // No permission is granted here, so the toggle makes the activity request one, and the
        // request is read back from the shadow.
        launchAndWaitForList();
        toggle("GPS");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The denial is delivered by calling the activity's callback directly with the recorded
        // request code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title is found by appcompat's alertTitle id because the dialog is an appcompat
        // AlertDialog.
        assertEquals("Permissions Error", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // isOn is false for a missing row, so containsKey keeps the wait from passing while the
        // list is not shown.
        waitFor(() -> rows().containsKey("GPS") && !isOn("GPS"));
    }

    @Test
    public void switchingGpsOffDisconnectsIt() {
        // commit() writes synchronously, so the row starts connected at launch and the toggle then
        // switches it off.
        prefs().edit().putBoolean("GPSConnected", true).commit();
        launchAndWaitForList();
        toggle("GPS");
        waitFor(() -> rows().containsKey("GPS") && !isOn("GPS"));
        // The default of true makes the assertion fail if the key is absent, not only if it is
        // still true.
        assertFalse(prefs().getBoolean("GPSConnected", true));
    }

    @Test
    public void syncUploadsTheLastKnownLocation() {
        prefs().edit().putBoolean("GPSConnected", true).commit();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.37);
        location.setLongitude(4.89);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        // startCommand(0, 1) passes no flags and start id 1. Waiting for stopSelf waits for the
        // service to finish its work, including the upload.
        SyncDataService service = Robolectric.buildService(SyncDataService.class).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        // server.uploads keeps arrival order, so index 0 is the first upload. The coordinates
        // arrive as form strings, so 52.37 is compared as "52.37".
        Map<String, String> upload = server.uploads.get(0);
        assertEquals("/v1/health/user/location", upload.get("path"));
        assertEquals("52.37", upload.get("latitude"));
        assertEquals("4.89", upload.get("longitude"));
    }
}
