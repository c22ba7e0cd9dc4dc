/*
 * Robolectric tests of the device list screen, run inside DashboardControllerActivity through
 * ScreenTestBase's launch, waitFor, rows, toggle, prefs, redirectOf and server. Each test sets
 * preferences, launches, waits for DeviceListViewController to fill its rows, then checks views,
 * stored values and started intents. A rebuilt list is detected by comparing fragment() with the
 * instance captured before the action.
 */
package com.teltevia.android.web2rk.dashboard.Connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.teltevia.android.web2rk.GoogleFitModule.FitStepService;
import com.teltevia.android.web2rk.NetworkCall.SyncDataService;
import com.teltevia.android.web2rk.R;
import com.teltevia.android.web2rk.dashboard.DashboardControllerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.ArrayList;

public class DeviceListTest extends ScreenTestBase {

    /**
     * On a first run the footer is hidden and the banner shows. The fetch stores its settings. The
     * expected row order has Garmin before GPS, so the sort must ignore case; a case-sensitive
     * sort would put GPS first, since 'P' sorts before 'a'.
     */
    @Test
    public void firstRunShowsTheServerDevicesTheAssetKnowsSortedWithTheBanner() {
        launchAndWaitForList();
        assertTrue(fragment().firstTimeLaunch);
        assertEquals(View.GONE, activity.findViewById(R.id.footer).getVisibility());

        assertEquals(Arrays.asList("Fitbit", "Garmin", "GPS", "S Health", "Step Counter"), new ArrayList<>(rows().keySet()));
        assertEquals("Wearables & Sensors", ((TextView) activity.findViewById(R.id.top_label_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_alertmessage).getVisibility());
        // The default passed is true, so this passes only if the fetch really stored false.
        assertFalse(prefs().getBoolean("IsConnectedDevices", true));
        assertTrue(prefs().getString("ConnectedUrls", "").contains("/v1/health/user/disconnect/fitbit"));
        assertEquals("high", prefs().getString("DesiredAccuracy", null));
    }

    /**
     * The fetch is still pending when reloadFragment swaps in a new fragment. The wait passes only
     * once that new fragment has rows and has hidden its spinner, despite the late answer.
     */
    @Test
    public void aFetchAnsweredAfterTheListWasRebuiltLeavesTheOldListAlone() {
        launchAndWaitForList();
        DeviceListViewController before = fragment();
        before.fetchDevicesFromServer();
        before.reloadFragment();
        waitFor(() -> fragment() != before && !rows().isEmpty() && fragment().progress_view.getVisibility() == View.GONE);
    }

    /**
     * Toggling an unconnected row opens its connect page in the WebView. Passing the derived
     * callback url to shouldOverrideUrlLoading hides the WebView, and the row then turns on and
     * the banner goes.
     */
    @Test
    public void connectingAWearableShowsItConnectedAfterTheCallback() throws Exception {
        launchAndWaitForList();
        toggle("Fitbit");
        WebView webView = fragment().devicesWebView;
        assertEquals(View.VISIBLE, webView.getVisibility());

        String callback = redirectOf(shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback);

        assertEquals(View.GONE, webView.getVisibility());
        waitFor(() -> isOn("Fitbit"));
        assertEquals(View.GONE, activity.findViewById(R.id.txt_alertmessage).getVisibility());
    }

    @Test
    public void disconnectingAWearableCallsItsDisconnectUrlAndRebuilds() throws Exception {
        // Run before launch. The next assertion expects this row to be on as soon as the list
        // loads.
        redirectOf(app.getString(R.string.gethealth_url) + "/user/auth/garmin?access_token=");
        launchAndWaitForList();
        assertTrue(isOn("Garmin"));
        DeviceListViewController before = fragment();

        toggle("Garmin");
        String disconnectUrl = shadowOf(before.devicesWebView).getLastLoadedUrl();
        assertTrue(disconnectUrl.contains("/user/disconnect/garmin"));
        // After this redirect, the wait needs a new fragment in which the same row is present but
        // off.
        redirectOf(disconnectUrl);

        waitFor(() -> fragment() != before && rows().containsKey("Garmin") && !isOn("Garmin"));
    }

    /**
     * A Google sign-in url is not loaded in the WebView. The override returns true, starts an
     * ACTION_VIEW intent for that url with the custom-tab session extra, and hides the WebView.
     */
    @Test
    public void aGoogleAccountPageOpensInACustomTab() {
        launchAndWaitForList();
        WebView webView = fragment().devicesWebView;
        String url = "https://accounts.google.com/o/oauth2/auth?client_id=participant";

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(url, tab.getDataString());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals(View.GONE, webView.getVisibility());
    }

    /**
     * With no source flag set, sync shows the nowearable message and starts no service.
     */
    @Test
    public void syncWithNothingConnectedSaysSo() {
        launchAndWaitForList();
        activity.findViewById(R.id.syncDataView).performClick();
        assertEquals(app.getString(R.string.nowearable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    /**
     * With only the step counter flag set, showing the dialog starts nothing. Its positive button
     * starts SyncDataService, then FitStepService, and nothing more.
     */
    @Test
    public void syncDismissStartsTheServicesOfTheConnectedSources() {
        prefs().edit().putBoolean("GoogleFitConnected", true).commit();
        launchAndWaitForList();
        activity.findViewById(R.id.syncDataView).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Thank You", shadowOf(dialog).getTitle().toString());
        assertEquals(null, shadowOf(app).getNextStartedService());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SyncDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(FitStepService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    /**
     * The second launch reads the stored closed flag, so the overlay starts hidden.
     */
    @Test
    public void theHelpOverlayStaysClosedOnceClosed() {
        launchAndWaitForList();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlay_view).getVisibility());
        activity.findViewById(R.id.img_close).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.overlay_view).getVisibility());

        launchAndWaitForList();
        assertEquals(View.GONE, activity.findViewById(R.id.overlay_view).getVisibility());
    }

    /**
     * Back during onboarding switches to dashboard mode in place. The footer shows, the stored
     * arms text contains Activity, and the rebuilt list is no longer first-time: it has no back
     * button and a visible sync button.
     */
    @Test
    public void backOnAFirstLaunchLeavesOnboardingForTheDashboard() {
        launchAndWaitForList();
        activity.findViewById(R.id.activity_back_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footer).getVisibility());

        waitFor(() -> !fragment().firstTimeLaunch && !rows().isEmpty());
        assertTrue(prefs().getBoolean("IsDashboardLaunched", false));
        assertTrue(prefs().getString("ParticipantArms", "").contains("Activity"));
        assertEquals(View.GONE, activity.findViewById(R.id.activity_back_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.syncDataView).getVisibility());
    }

    /**
     * Once the dashboard has launched, back while a connect page is open produces a new fragment
     * whose WebView is hidden.
     */
    @Test
    public void backLaterStepsOutOfTheWebViewToARebuiltList() {
        prefs().edit().putBoolean("IsDashboardLaunched", true).commit();
        launch(null);
        waitFor(() -> fragment() != null && !rows().isEmpty());
        DeviceListViewController before = fragment();
        toggle("Fitbit");
        assertEquals(View.VISIBLE, before.devicesWebView.getVisibility());

        activity.findViewById(R.id.activity_back_button).performClick();
        waitFor(() -> fragment() != before && !rows().isEmpty());
        assertEquals(View.GONE, fragment().devicesWebView.getVisibility());
    }

    @Test
    public void anAssetWithOnlyHealthkitAndGpsHasNoSensors() throws Exception {
        prefs().edit().putBoolean("IsDashboardLaunched", true).commit();
        launch(null);
        waitFor(() -> fragment() != null && !rows().isEmpty());
        fragment().devicesList = new JSONObject("{\"healthkit\":{},\"GPS\":{}}");
        // The resume is expected to rebuild from the replaced devicesList, whose only entries are
        // the healthkit and GPS keys, which count as no sensors.
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.label_nodevices).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.syncDataView).getVisibility());

        // Before the dashboard has launched it moves on to the dashboard instead.
        prefs().edit().putBoolean("IsDashboardLaunched", false).commit();
        controller.pause().resume();
        // The started activity carries the DashboardStatus extra, which makes its onCreate take
        // the dashboard path.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardControllerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("DashboardStatus"));
    }

    /**
     * With the server stopped the fetch fails, yet the spinner must still hide, and no rows
     * appear.
     */
    @Test
    public void aFailedFetchHidesTheSpinner() {
        server.stop();
        launch(null);
        waitFor(() -> fragment().progress_view.getVisibility() == View.GONE);
        assertTrue(rows().isEmpty());
    }
}
