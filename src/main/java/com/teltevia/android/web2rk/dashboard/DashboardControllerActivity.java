/*
 * On a fresh create the activity picks onboarding or dashboard mode, and it hosts the device list
 * fragment in container_frame. In dashboard mode it sends a GET for the participant's arms. Only
 * on success does it store the answer, mark the dashboard launched and show the list; an error is
 * just logged, and no list is shown. Results for the two GPS request codes are passed on to the
 * fragment.
 */
package com.teltevia.android.web2rk.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.teltevia.android.web2rk.NetworkCall.APIRequests;
import com.teltevia.android.web2rk.NetworkCall.NetworkInterface;
import com.teltevia.android.web2rk.NetworkCall.URLS;
import com.teltevia.android.web2rk.R;
import com.teltevia.android.web2rk.dashboard.Connect.DeviceListViewController;
import com.teltevia.android.web2rk.utils.SharedPrefMemory;

import java.util.HashMap;

/**
 * The launcher. A first run shows the device list as onboarding, with the footer hidden. Opened
 * with "DashboardStatus", or once the dashboard has launched, it fetches the participant's arms
 * and shows the device list in the dashboard.
 */
public class DashboardControllerActivity extends AppCompatActivity implements NetworkInterface {
    // Started from this activity, so their results come here and are handed to the fragment.
    public static final int REQUEST_PERMISSION_GPS = 3;
    public static final int REQUEST_PERMISSIONFROM_GPS = 4;
    /**
     * Id for the arms call, the only request this activity sends, so the callbacks do not check
     * it.
     */
    public static final int REQ_PARTICIPANT_ARMS = 6001;
    SharedPrefMemory sharedPrefMemory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        sharedPrefMemory = new SharedPrefMemory(this, MODE_MULTI_PROCESS, true);
        if (savedInstanceState != null) {
            // After recreation the fragment manager restores the fragment itself. Going on would
            // replace it and repeat the arms fetch.
            return;
        }
        // The extra only has to be present; its value is never read. Once the launched flag is
        // stored, every later cold start takes this path.
        if (getIntent().hasExtra("DashboardStatus") || sharedPrefMemory.getIsDashboardLaunched()) {
            setDefaultStyle();
            GetParticipantArms();
        } else {
            findViewById(R.id.footer).setVisibility(View.GONE);
            // true tells the fragment this is the first-time launch.
            showDevices(true);
        }
    }

    private void showDevices(boolean initialLaunch) {
        // Replace rather than add, so showing the list again swaps out the onboarding list instead
        // of stacking a second one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_frame, DeviceListViewController.newInstance("Wearables", initialLaunch))
                .commit();
    }

    public void setDefaultStyle() {
        findViewById(R.id.activity_back_button).setVisibility(View.GONE);
        findViewById(R.id.back_button_label).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.top_label_title)).setText(R.string.app_name);
        findViewById(R.id.toolbar).setBackgroundColor(getResources().getColor(R.color.colorPrimary));
    }

    public void GetParticipantArms() {
        // The token goes in the query string because the empty map below makes callServer send a
        // GET with no body. For example: base_url + /participant/arms?access_token=abc.
        String url = new URLS(this).getBaseUrl() + "/participant/arms?access_token=" + sharedPrefMemory.getGHUserAccessToken();
        new APIRequests(this, this).callServer(url, new HashMap<String, String>(), REQ_PARTICIPANT_ARMS);
    }

    @Override
    public void getNetworkResponse(String response, int requestID) {
        // The answer is stored as raw text without parsing. The flag set beside it makes later
        // cold starts skip onboarding.
        sharedPrefMemory.setParticipantArms(response);
        sharedPrefMemory.setIsDashboardLaunched(true);
        sharedPrefMemory.commit();
        showDevices(false);
    }

    @Override
    public void getNetworkError(VolleyError error, int requestID) {
        Log.i("Web2rk", "Participant arms call failed: " + error);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PERMISSION_GPS || requestCode == REQUEST_PERMISSIONFROM_GPS) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_frame);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
