/*
 * Shows the health data sources a participant can link and lets them switch each one on or off. It
 * combines the bundled devices.json asset with the device list fetched from the server. getViews
 * binds the views, parses the asset and starts the fetch; getNetworkResponse then runs parseJson,
 * compareDevicesLists and createdataset to build Devicemodel rows sorted by name. Row toggles
 * arrive in onItemClick: S Health, the step counter and GPS go through permission checks, helper
 * activities or stored flags, while server devices open their connect or disconnect URL in the
 * embedded WebView. Most outcomes end in reloadFragment, which swaps in a fresh instance so the
 * list is rebuilt from stored state and a new fetch.
 */
package com.teltevia.android.web2rk.dashboard.Connect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.teltevia.android.web2rk.GoogleFitModule.FitStepService;
import com.teltevia.android.web2rk.GoogleFitModule.GoogleFitActivity;
import com.teltevia.android.web2rk.NetworkCall.APIRequests;
import com.teltevia.android.web2rk.NetworkCall.NetworkInterface;
import com.teltevia.android.web2rk.NetworkCall.Notifications;
import com.teltevia.android.web2rk.NetworkCall.SyncDataService;
import com.teltevia.android.web2rk.NetworkCall.URLS;
import com.teltevia.android.web2rk.R;
import com.teltevia.android.web2rk.SamsungSHealth.SHealthRegisterActivity;
import com.teltevia.android.web2rk.SamsungSHealth.SHealthService;
import com.teltevia.android.web2rk.dashboard.DashboardControllerActivity;
import com.teltevia.android.web2rk.survey.SurveyUtils;
import com.teltevia.android.web2rk.utils.MixPanelClass;
import com.teltevia.android.web2rk.utils.SharedPrefMemory;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on its own views and on the host toolbar views. It receives APIRequests replies
 * as the NetworkInterface, and DeviceAdapter calls it as the ItemClickListener with a row position
 * and the new switch state.
 */
public class DeviceListViewController extends Fragment implements View.OnClickListener, NetworkInterface, ItemClickListener {

    /**
     * Request ID passed to APIRequests.callServer and checked in getNetworkResponse to recognise
     * the device list reply.
     */
    public static final int REQ_FETCH_DEVICES = 5001;
    /**
     * Permission request code for the activity recognition prompt; onRequestPermissionsResult
     * routes on it to open GoogleFitActivity or show the permissions alert.
     */
    public static final int REQUEST_ACTIVITY_RECOGNITION = 5002;
    /**
     * Static, so all instances share whichever activity was assigned last; onCreateView reassigns
     * it each time a view is created.
     */
    static Context context;
    static SharedPrefMemory sharedPrefMemory;
    /**
     * These defaults are overwritten in getViews with paths built from URLS.getGethealthUrl(), so
     * they hold full URLs only after a view has been created.
     */
    public static String gFitConnectBaseUrl = "/v1/health/user/auth/googlefit";
    public static String gFitDisconnectBaseUrl = "/v1/health/user/disconnect/googlefit";
    /**
     * Asset read by SurveyUtils.loadJSONFromAsset; its devices object decides which local rows can
     * appear and which server devices are kept.
     */
    String jsonPath = "devices.json";
    RecyclerView mRecyclerView;
    ImageView syncDataView;
    ConstraintLayout mOverlayLayout;
    TextView mOverlaymessage;
    /**
     * Activity lists copied from the asset's android_sensor and shealth entries in
     * compareDevicesLists. createdataset reads them to decide whether to add the step counter, GPS
     * and S Health rows.
     */
    JSONArray SensorActivities = new JSONArray(), ShealthActivities = new JSONArray();
    /**
     * The asset's devices object as parsed in getViews; setLayoutVisibility inspects its keys.
     */
    JSONObject devicesList = null;
    DeviceAdapter mDeviceAdapter;
    /**
     * visibleControl comes from the fragment arguments, and getHealthDevices keeps the raw text of
     * the last device list reply.
     */
    String devicesJSon, getHealthDevices = "", visibleControl;
    JSONObject devicesJsonObject;
    WebView devicesWebView;
    ImageView imgclose, backButton;
    /**
     * True when opened from the initial launch flow. It keeps the back button visible and makes
     * back return to the dashboard instead of rebuilding this fragment.
     */
    boolean firstTimeLaunch;
    CircularProgressView progress_view;
    LocationManager locationManager;
    /**
     * Location permission checked and requested by showGPS through verifyPermissions.
     */
    String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    String[] activityRecognitionPermissions = new String[]{
            Manifest.permission.ACTIVITY_RECOGNITION
    };
    ConstraintLayout mOverlayView;
    /**
     * isWearableConnected is recomputed by createdataset from the server conn_status values.
     * connectGoogleFit and connectSHealth are refreshed by isDeviceConnected and read later by the
     * sync dialog's button.
     */
    boolean isWearableConnected, connectGoogleFit, connectSHealth;
    TextView alertmessage, toolbarLabel, noSensors, backButtonLabel;
    /**
     * Disconnect URL of each matched server device; createdataset serialises the list to JSON and
     * stores it.
     */
    List<String> connectedUrls = new ArrayList<>();
    Gson gson = new Gson();
    /**
     * Rows handed to DeviceAdapter. onItemClick indexes into this list by position, so it has to
     * stay in the sorted order the adapter was given.
     */
    List<Devicemodel> devicemodelslist = new ArrayList<>();
    /**
     * Packs the two arguments that onCreate reads back. reloadFragment calls this with "Wearables"
     * and the current firstTimeLaunch value.
     */
    public static DeviceListViewController newInstance(String strArg, boolean initialLaunch) {
        DeviceListViewController fragment = new DeviceListViewController();
        Bundle args = new Bundle();
        args.putString("visibleControl", strArg);
        args.putBoolean("InitialLaunch", initialLaunch);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments exist only for instances built through newInstance.
        visibleControl = getArguments().getString("visibleControl");
        firstTimeLaunch = getArguments().getBoolean("InitialLaunch");
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment's own layout holds the list, WebView, overlay, alert text and spinner; the
        // toolbar views are looked up on the host activity in getViews.
        View devicesControl = inflater.inflate(R.layout.activity_device_view_controlle, container, false);
        // context has to be set before getViews, which uses it for resources, the location
        // service, SharedPrefMemory and URLS.
        context = getActivity();
        getViews(devicesControl);
        // The WebView hosts the server devices' connect pages, which rely on scripting and DOM
        // storage; onItemClick sets the same options again before loading a page.
        devicesWebView.getSettings().setJavaScriptEnabled(true);
        devicesWebView.getSettings().setDomStorageEnabled(true);
        devicesWebView.setWebViewClient(new MyWebViewClient());

        return devicesControl;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On initial launch only the back button is forced on. Otherwise the toolbar follows
        // whether a connect page is currently shown in the WebView.
        if (firstTimeLaunch) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            if (devicesWebView.getVisibility() == View.VISIBLE) {
                backButton.setVisibility(View.VISIBLE);
                backButtonLabel.setVisibility(View.VISIBLE);
                alertmessage.setVisibility(View.GONE);
                syncDataView.setVisibility(View.GONE);
            } else if (devicesWebView.getVisibility() != View.VISIBLE) {
                backButton.setVisibility(View.GONE);
                backButtonLabel.setVisibility(View.GONE);
                syncDataView.setVisibility(View.VISIBLE);
                handleAlertMessage();
            }
        }
        // setLayoutVisibility ends with refreshDeviceList, so each resume starts another server
        // fetch on top of the one started in getViews.
        setLayoutVisibility();
    }

    /**
     * Binds views from this fragment's layout and from the host activity. The host layout must
     * contain activity_back_button, back_button_label, top_label_title and syncDataView, or the
     * calls on them fail.
     */
    public void getViews(View view) {
        mRecyclerView = view.findViewById(R.id.devicelist);
        backButton = getActivity().findViewById(R.id.activity_back_button);
        backButtonLabel = getActivity().findViewById(R.id.back_button_label);
        backButtonLabel.setText(context.getResources().getString(R.string.back_button));
        toolbarLabel = getActivity().findViewById(R.id.top_label_title);
        alertmessage = view.findViewById(R.id.txt_alertmessage);
        mOverlayView = view.findViewById(R.id.overlay_view);

        // Alert icon shown in front of the alert message
        ImageSpan img = new ImageSpan(getContext(), R.drawable.ic_alert);
        // String text: [*] Some text...
        SpannableString styledText = new SpannableString("*" + alertmessage.getText());
        // Replace the leading "*" with the icon
        styledText.setSpan(img, 0, 1, 0);
        // Finally, add the styled text to the TextView
        alertmessage.setText(styledText);
        toolbarLabel.setText(R.string.wearablesensors);
        // Removes any earlier tint before applying white, so the button looks the same however it
        // was tinted before.
        backButton.clearColorFilter();
        backButton.setColorFilter(getResources().getColor(R.color.white));
        backButton.setOnClickListener(this);
        backButtonLabel.setOnClickListener(this);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Replaces the shared static SharedPrefMemory with one bound to the current context.
        sharedPrefMemory = new SharedPrefMemory(context, Context.MODE_MULTI_PROCESS, true);
        // The raw asset text is kept in devicesJSon; compareDevicesLists parses it again on every
        // reply.
        devicesJSon = SurveyUtils.loadJSONFromAsset(context, jsonPath);
        progress_view = view.findViewById(R.id.progress_view);
        devicesWebView = view.findViewById(R.id.containerView);
        imgclose = view.findViewById(R.id.img_close);
        mOverlayLayout = view.findViewById(R.id.overlayLayout);
        mOverlayLayout.setOnClickListener(this);
        imgclose.setOnClickListener(this);
        noSensors = view.findViewById(R.id.label_nodevices);
        syncDataView = getActivity().findViewById(R.id.syncDataView);
        // The sync button is shown here; onResume and the no-sensor case in setLayoutVisibility
        // may hide it again.
        syncDataView.setVisibility(View.VISIBLE);
        syncDataView.setOnClickListener(this);
        // Builds the static connect and disconnect paths from the current server host.
        gFitConnectBaseUrl = new URLS(context).getGethealthUrl() + "/user/auth/googlefit";
        gFitDisconnectBaseUrl = new URLS(context).getGethealthUrl() + "/user/disconnect/googlefit";
        // On a parse failure, devicesJsonObject and devicesList stay null and the exception is
        // only printed.
        try {
            devicesJsonObject = new JSONObject(devicesJSon);
            devicesList = devicesJsonObject.optJSONObject("devices");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("Web2rk", "Devices.Json:\n" + devicesJsonObject + "\nDevices List: " + devicesList);
        // Starts the first device fetch. progress_view is bound a few lines above, which the fetch
        // needs because it shows the spinner.
        refreshDeviceList();

        // Once the user has closed the intro overlay, it stays hidden, because onClick stores that
        // choice.
        if (sharedPrefMemory.getIsConnectOverlayClosed()) {
            mOverlayView.setVisibility(View.GONE);
        }

        mOverlaymessage = view.findViewById(R.id.txt_overlaymeassage);
        mOverlaymessage.setText(getResources().getString(R.string.connectoverlay));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_back_button:
                // From the initial launch flow, back hands control to the dashboard: it restores
                // the dashboard style, calls GetParticipantArms, shows the footer and hides the
                // sync button.
                if (firstTimeLaunch) {
                    ((DashboardControllerActivity) getActivity()).setDefaultStyle();
                    ((DashboardControllerActivity) getActivity()).GetParticipantArms();
                    getActivity().findViewById(R.id.footer).setVisibility(View.VISIBLE);
                    syncDataView.setVisibility(View.GONE);
                } else {
                    // Inside a connect page, back walks the WebView history first. Only at the
                    // start of the history does it rebuild the fragment and reset the toolbar
                    // title.
                    if (devicesWebView.canGoBack()) {
                        devicesWebView.goBack();
                    } else {
                        reloadFragment();
                        if (progress_view.getVisibility() == View.VISIBLE) {
                            progress_view.setVisibility(View.GONE);
                        }
                        toolbarLabel.setText(getResources().getString(R.string.wearablesensors));
                    }
                }
                break;

            // Behaves like the back button outside the initial launch flow, except that the
            // toolbar title is left as it is.
            case R.id.back_button_label:
                if (devicesWebView.canGoBack()) {
                    devicesWebView.goBack();
                } else {
                    reloadFragment();
                    if (progress_view.getVisibility() == View.VISIBLE) {
                        progress_view.setVisibility(View.GONE);
                    }
                }
                break;

            case R.id.syncDataView:
                syncData();
                break;

            // The close icon and a tap on the overlay both hide it and save the closed flag, so it
            // stays hidden from then on.
            case R.id.img_close:
            case R.id.overlayLayout:
                mOverlayView.setVisibility(View.GONE);
                sharedPrefMemory.setIsConnectOverlayClosed(true);
                sharedPrefMemory.commit();
                break;

        }
    }

    /**
     * Opens DashboardControllerActivity with an empty DashboardStatus extra; setLayoutVisibility
     * uses it when there is nothing to link and the dashboard has not been launched yet.
     */
    public void moveToNext() {
        Intent intent = new Intent(context, DashboardControllerActivity.class);
        intent.putExtra("DashboardStatus", "");
        startActivity(intent);
    }

    /**
     * Decides whether there is anything to link. An empty devices object counts as nothing, and so
     * does one with exactly the two keys healthkit and GPS. In either case the no-sensors label is
     * shown if the dashboard was launched before; otherwise the user is sent on to the dashboard.
     * For example, keys healthkit, GPS and android_sensor give length 3, so the list stays. The
     * method always ends by refetching the list.
     */
    private void setLayoutVisibility() {

        if (!devicesList.keys().hasNext()) {
            Log.i("Web2rk", "Devices JSON is empty");
            if (sharedPrefMemory.getIsDashboardLaunched()) {
                noSensors.setVisibility(View.VISIBLE);
                alertmessage.setVisibility(View.GONE);
                syncDataView.setVisibility(View.GONE);
            } else {
                moveToNext();
            }
        } else if (devicesList.length() == 2 && devicesList.has("healthkit") && devicesList.has("GPS")) {
            if (sharedPrefMemory.getIsDashboardLaunched()) {
                noSensors.setVisibility(View.VISIBLE);
                alertmessage.setVisibility(View.GONE);
                syncDataView.setVisibility(View.GONE);
            } else {
                moveToNext();
            }

        }
        if (firstTimeLaunch) {
            backButton.setVisibility(View.VISIBLE);
        }
        refreshDeviceList();
    }

    public void refreshDeviceList() {
        fetchDevicesFromServer();
    }

    /**
     * Requests this user's devices, with the stored access token as a query parameter. The reply
     * arrives in getNetworkResponse under REQ_FETCH_DEVICES, or in getNetworkError; both hide the
     * spinner shown here.
     */
    public void fetchDevicesFromServer() {
        String access_token = sharedPrefMemory.getGHUserAccessToken();
        progress_view.setVisibility(View.VISIBLE);
        String devicesUrl = new URLS(context).getGethealthUrl() + "/user/devices/";
        String url = devicesUrl + "?access_token=" + access_token;
        // The access token is kept out of the log
        Log.i("Web2rk", "URl: " + devicesUrl);
        // An empty parameter map is passed, since the token already travels in the URL.
        new APIRequests(context, this).callServer(url, new HashMap<String, String>(), REQ_FETCH_DEVICES);
    }

    /**
     * Expects a top-level object holding a devices array. A missing key or bad JSON is printed and
     * leaves the current rows as they are.
     */
    private void parseJson(String devices) {
        try {
            JSONObject devicesJsonObject = new JSONObject(devices);
            JSONArray devicesJsonArray = devicesJsonObject.getJSONArray("devices");
            JSONArray compared_device_list = compareDevicesLists(devicesJsonArray);
            createdataset(compared_device_list);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks every key of the asset's devices object and keeps each server entry whose name equals
     * that key's device.name, ignoring case. Server entries with no asset match are dropped. An
     * entry is added once per matching key, so two asset keys with the same name add it twice.
     * Example: asset names Watch and Scale with server names watch and band keep only watch. Each
     * asset entry needs a device object with a name, or a JSONException ends the walk.
     */
    public JSONArray compareDevicesLists(JSONArray getHealthJsonArray) throws JSONException {
        JSONArray devicesArray = new JSONArray();
        Log.i("Web2rk", "Devices List from get health:\n" + getHealthJsonArray);
        // Parses the asset text again rather than reusing devicesList, so this works even though
        // it runs long after getViews.
        JSONObject devicesListObject = new JSONObject(devicesJSon);
        JSONObject deviceObject = devicesListObject.getJSONObject("devices");
        Iterator<String> keys = deviceObject.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject deviceSubObject = deviceObject.getJSONObject(key);
            JSONObject deviceObj = deviceSubObject.getJSONObject("device");
            String deviceType = deviceObj.getString("name");


            for (int i = 0; i < getHealthJsonArray.length(); i++) {
                JSONObject getHealthObj = getHealthJsonArray.getJSONObject(i);
                String getHealthDeviceType = getHealthObj.getString("name");
                if (getHealthDeviceType.equalsIgnoreCase(deviceType)) {
                    devicesArray.put(getHealthObj);
                }
            }
            // The android_sensor activities later decide whether the step counter and GPS rows are
            // offered.
            if (key.equals("android_sensor")) {
                SensorActivities = deviceSubObject.getJSONArray("activities");
            }

            // The GPS settings default to mile, medium and 600 when absent, and are committed to
            // SharedPrefMemory on each reply.
            if (key.equals("GPS")) {
                JSONObject deviceSubObj = deviceSubObject.getJSONObject("device");
                String distance_filter = deviceSubObj.optString("distanceFilter", "mile");
                String desired_accuracy = deviceSubObj.optString("desiredAccuracy", "medium");
                String refresh_interval = deviceSubObj.optString("refreshInterval", "600");
                sharedPrefMemory.setDistanceFilter(distance_filter);
                sharedPrefMemory.setDesiredAccuracy(desired_accuracy);
                sharedPrefMemory.setRefreshInterval(refresh_interval);
                sharedPrefMemory.commit();
            }

            // A non-empty shealth activity list is what makes createdataset add the S Health row.
            if (key.equals("shealth")) {
                ShealthActivities = deviceSubObject.getJSONArray("activities");
            }
        }

        return devicesArray;
    }

    /**
     * Rebuilds the rows from scratch. Up to three local rows are chosen from the asset activity
     * lists and stored flags, followed by one row per matched server device, and the result is
     * sorted by display name. It also stores the disconnect URLs and whether any server device
     * reports a non-zero conn_status, then updates the alert banner.
     */
    public void createdataset(JSONArray devicesList) {
        if (devicemodelslist != null) {
            devicemodelslist.clear();
        }
        connectedUrls.clear();
        isWearableConnected = false;

        // The S Health row appears only when the asset listed shealth activities; its switch state
        // comes from the stored flag, as 1 or 0.
        if (ShealthActivities.length() > 0) {
            int isSHealthConnected = sharedPrefMemory.getIsSHealthConnected() ? 1 : 0;
            Devicemodel devicemodel = new Devicemodel("file:///android_asset/shealth.png", "S Health", "", "", "", isSHealthConnected, "");
            devicemodelslist.add(devicemodel);
        }

        // This is a substring test on the JSON text of the whole activity array, so any entry
        // whose text contains Steps enables the row.
        if (SensorActivities.toString().contains("Steps")) {
            int connectstatus = sharedPrefMemory.getGoogleFitConnected() ? 1 : 0;
            Devicemodel devicemodel = new Devicemodel("file:///android_asset/android.png", "Step Counter", "", "", "", connectstatus, "");
            devicemodelslist.add(devicemodel);
        }

        // The status text reads Location On or Location Off from the GPS provider, but it is
        // cleared unless GPS is stored as connected, so a disconnected GPS row shows no status.
        if (SensorActivities.toString().contains("GPS")) {
            int connectstatus = 0;
            String visibilityStatus = "";

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                visibilityStatus = "Location On";
            } else {
                visibilityStatus = "Location Off";
            }
            if (sharedPrefMemory.getGPSConnected()) {
                connectstatus = 1;
            } else {
                visibilityStatus = "";
            }
            Devicemodel devicemodel = new Devicemodel("file:///android_asset/gps_icon.png", "GPS", "", "", "", connectstatus, visibilityStatus);
            devicemodelslist.add(devicemodel);
        }


        // Missing fields become empty strings and conn_status 0, because optString and optInt are
        // used.
        for (int i = 0; i < devicesList.length(); i++) {
            try {
                String logo_url = devicesList.getJSONObject(i).optString("logo_url");
                String display_name = devicesList.getJSONObject(i).optString("display_name");
                String connect_url = devicesList.getJSONObject(i).optString("connect_url");
                String disconnect_url = devicesList.getJSONObject(i).optString("disconnect_url");
                // The disconnect URL of every matched device is recorded, whether it is connected
                // or not.
                connectedUrls.add(disconnect_url);
                String desc = devicesList.getJSONObject(i).optString("desc");
                int connstatus = devicesList.getJSONObject(i).optInt("conn_status");
                // Example: a single device with conn_status 1 sets isWearableConnected, which
                // createdataset stores and isDeviceConnected later reads.
                if (connstatus != 0) {
                    isWearableConnected = true;
                }
                Devicemodel devicemodel = new Devicemodel(logo_url, display_name, connect_url, disconnect_url, desc, connstatus, "");
                devicemodelslist.add(devicemodel);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Sorting ignores case; for example, GPS sorts before S Health, which sorts before Step
        // Counter. onItemClick relies on this same order.
        Collections.sort(devicemodelslist, new Comparator<Devicemodel>() {
            @Override
            public int compare(Devicemodel p1, Devicemodel p2) {
                return p1.getDisplayName().compareToIgnoreCase(p2.getDisplayName()); // To compare string values
            }
        });

        // A new adapter is built on every rebuild, so rows always reflect the list just assembled.
        mDeviceAdapter = new DeviceAdapter(context, devicemodelslist, this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The guard keeps a single divider decoration when the list is rebuilt repeatedly on the
        // same RecyclerView.
        if (mRecyclerView.getItemDecorationCount() == 0) {
            mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        }
        mRecyclerView.setAdapter(mDeviceAdapter);
        // null is stored when there are no server devices, rather than an empty JSON array.
        if (!connectedUrls.isEmpty()) {
            sharedPrefMemory.setConnectedUrls(gson.toJson(connectedUrls));
        } else {
            sharedPrefMemory.setConnectedUrls(null);
        }

        // The connected-device flag is committed before handleAlertMessage, which reads it back
        // through isDeviceConnected.
        sharedPrefMemory.setIsConnectedDevices(isWearableConnected);
        sharedPrefMemory.commit();

        handleAlertMessage();

    }

    /**
     * Shows the alert banner only when isDeviceConnected finds no source connected.
     */
    private void handleAlertMessage() {
        if (!isDeviceConnected()) {
            alertmessage.setVisibility(View.VISIBLE);
        } else {
            alertmessage.setVisibility(View.GONE);
        }
    }
    //Checks the given permissions and either requests them or continues with the step counter or GPS flow
    public void verifyPermissions(Activity thisActivity, int requestedCode, String[] permissionArray) {
        // Each element is checked on its own. The callers pass one-element arrays, so exactly one
        // request or one continuation happens.
        for (int i = 0; i < permissionArray.length; i++) {
            // The request code chooses the follow-up: activity recognition leads to
            // GoogleFitActivity with request code 1, and any other code leads to the location
            // settings check.
            if (requestedCode == REQUEST_ACTIVITY_RECOGNITION) {
                int permission = ActivityCompat.checkSelfPermission(thisActivity,
                        permissionArray[i]);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    // The answer comes back in onRequestPermissionsResult under the same code.
                    requestPermissions(permissionArray, requestedCode);
                } else {
                    startActivityForResult(new Intent(context, GoogleFitActivity.class), 1);
                }
            } else {
                int permission = ActivityCompat.checkSelfPermission(thisActivity,
                        permissionArray[i]);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(permissionArray, requestedCode);
                } else {
                    checkIsGpsEnabled();
                    Log.i("Web2rk", "location permission granted");
                }
            }
        }
    }


    //Shows appropriate popup messages based on the request code
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as Android delivers when the prompt is interrupted, is ignored.
        if (grantResults.length > 0) {
            // REQUEST_PERMISSION_GPS is the location request made by showGPS. Only the first grant
            // result is checked.
            if (requestCode == DashboardControllerActivity.REQUEST_PERMISSION_GPS) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Denial opens the permissions alert, whose buttons lead to app settings or a
                    // rebuild.
                    showAlertandExit(DashboardControllerActivity.REQUEST_PERMISSION_GPS);
                } else {
                    checkIsGpsEnabled();
                    Log.i("Web2rk", " permission granted");
                }
            } else if (requestCode == REQUEST_ACTIVITY_RECOGNITION) {
                // Granting continues exactly as verifyPermissions does when the permission is
                // already held.
                if(grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(new Intent(context, GoogleFitActivity.class), 1);
                } else {
                    showAlertandExit(REQUEST_ACTIVITY_RECOGNITION);
                }
            }
        }
    }

    //Shows alert based on permissions status
    public void showAlertandExit(int requestCode) {
        // The OK button opens app settings and the Exit button dismisses; both paths call
        // reloadFragment, so the switch returns to the stored state.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Permissions Error");
        builder.setMessage("Please provide sufficient permissions for the app to work properly");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                gotoSettings();
            }
        });
        builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                reloadFragment();
            }
        });
        builder.show();
    }

    //Opens appInfo page to manually enable permissions
    private void gotoSettings() {
        // Targets this app's own details page, built from its package name.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
        // The fragment is rebuilt right after the settings screen is launched, so the list is
        // already fresh when the user comes back.
        reloadFragment();
    }
    //Checks if the location settings are satisfied and asks the user to enable them if not
    private void checkIsGpsEnabled() {
        Log.d("Gps", "GPS");
        // A short-lived GoogleApiClient is built just for this check; the callback disconnects it
        // once the result arrives.
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();

        // High accuracy with a 10 s interval and a 5 s fastest interval; the request only serves
        // to describe the settings to check.
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(10 * 1000);
        mLocationRequest.setFastestInterval(5 * 1000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        // setAlwaysShow asks Play services to offer the enable dialog whenever a change is needed.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {
                mGoogleApiClient.disconnect();
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {

                    // The settings are already fine, so GpsController.OnGps is called and the list
                    // is rebuilt.
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.i("Web2rk", "All location settings are satisfied.");
                        new GpsController(context).OnGps();
                        reloadFragment();
                        break;

                    // The resolution is started on the host activity with REQUEST_PERMISSION_GPS,
                    // the same code that onActivityResult handles here.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i("Web2rk", "Location settings are not satisfied. Show the user " +
                                "a dialog to upgrade location settings ");
                        try {
                            // Show the dialog by calling startResolutionForResult
                            status.startResolutionForResult(getActivity(), DashboardControllerActivity.REQUEST_PERMISSION_GPS);

                        } catch (IntentSender.SendIntentException e) {
                            Log.i("Web2rk", "PendingIntent unable to execute request.");
                        }
                        break;

                    // Nothing further is done, so the GPS row stays as it was.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i("Web2rk", "Location settings are inadequate, and cannot be " +
                                "fixed here. Dialog not created.");
                        break;
                }

            }
        });
    }
    //Restart this fragment
    public void reloadFragment() {
        try {
            FragmentTransaction ft = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
            // Not added to the back stack, so system back does not return to the old instance.
            ft.replace(R.id.container_frame, DeviceListViewController.newInstance("Wearables", firstTimeLaunch)).disallowAddToBackStack();
            ft.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
            refreshDeviceList();
        }
    }

    @Override
    public void getNetworkResponse(String response, int requestID) {
        // Every reply hides the spinner first, whatever its request ID.
        progress_view.setVisibility(View.GONE);
        // The location update is only logged here; this class never issues it.
        if (requestID == SyncDataService.REQ_UPDATE_LOCATION) {
            Log.i("Web2rk", "Location update successful: " + response);
        }
        // isAdded skips replies that arrive after the fragment has left its activity, when the
        // views and context may no longer be usable.
        if (requestID == REQ_FETCH_DEVICES && isAdded()) {
            Log.i("Web2rk", "Response got for devices call\n" + response);
            getHealthDevices = response;
            parseJson(response);
            // Shows the list again in case a connect flow hid it.
            if (mRecyclerView.getVisibility() == View.GONE) {
                mRecyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void getNetworkError(VolleyError error, int requestID) {
        progress_view.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes: 1 is GoogleFitActivity, 2 is SHealthRegisterActivity, and
        // REQUEST_PERMISSION_GPS is the GPS settings resolution. Success and cancel both rebuild
        // the fragment so the row reflects the stored state.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                reloadFragment();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                reloadFragment();
                // The toast is raised after the rebuild has been committed, using the shared
                // context.
                Toast.makeText(context, "Could not connect to step sensor service.", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                reloadFragment();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                reloadFragment();
                Toast.makeText(context, "Could not connect to shealth service.", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == DashboardControllerActivity.REQUEST_PERMISSION_GPS) {
            if (resultCode == Activity.RESULT_OK) {
                // The user accepted the settings dialog, so GPS is switched on just as in the
                // SUCCESS case of checkIsGpsEnabled.
                new GpsController(context).OnGps();
                reloadFragment();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // If declined, the user is instead asked to open the location settings screen.
                displayPromptForEnablingGPS();
            }
        } else if (requestCode == DashboardControllerActivity.REQUEST_PERMISSIONFROM_GPS) {
            // Coming back from the location settings screen opened by displayPromptForEnablingGPS
            // runs the settings check again.
            checkIsGpsEnabled();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStop() {
        super.onStop();
        backButton.setVisibility(View.GONE);
        backButtonLabel.setVisibility(View.GONE);
    }


    @Override
    public void onItemClick(int pos, View v, boolean switchState) {
        String display_name = devicemodelslist.get(pos).getDisplayName();
        if (display_name.equalsIgnoreCase("S Health")) {
            if ((!sharedPrefMemory.getIsSHealthConnected()) && (switchState == true)) {
                startSHealthActivity("");
            } else if ((sharedPrefMemory.getIsSHealthConnected()) && switchState == false) {
                startSHealthActivity("DisconnectSHealth");
            }
        } else if (display_name.equalsIgnoreCase("Step Counter")) {
            if ((!sharedPrefMemory.getGoogleFitConnected()) && (switchState == true)) {
                showstepcounter("");
            } else if ((sharedPrefMemory.getGoogleFitConnected()) && (switchState == false)) {
                showstepcounter("DisconnectAndroid");
            }
        } else if (display_name.equalsIgnoreCase("gps")) {
            if ((!sharedPrefMemory.getGPSConnected()) && (switchState == true)) {
                showGPS("");
            } else if ((sharedPrefMemory.getGPSConnected()) && switchState == false) {
                showGPS("Disconnecting from GPS");
            }
        } else {
            // The list is swapped for the WebView before anything loads, so that onPageFinished
            // sees it as visible and turns the toolbar to back mode.
            devicesWebView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            devicesWebView.getSettings().setJavaScriptEnabled(true);
            devicesWebView.getSettings().setDomStorageEnabled(true);
            devicesWebView.setWebViewClient(new MyWebViewClient());

            Log.d("Web2rk", "Connection Status: " + devicemodelslist.get(pos).getConnStatus());
            Log.d("Web2rk", "Connect Url: " + devicemodelslist.get(pos).getConnectUrl());
            // Example: a row with conn_status 1 whose switch is turned on falls through to the
            // last branch.
            if (devicemodelslist.get(pos).getConnStatus() == 0 && switchState == true) {
                devicesWebView.loadUrl(devicemodelslist.get(pos).getConnectUrl());

            } else if ((devicemodelslist.get(pos).getConnStatus() == 1 && switchState == false)) {
                // The disconnect page loads with the WebView already hidden, and the fragment is
                // then replaced so the rows are refetched.
                devicesWebView.loadUrl(devicemodelslist.get(pos).getDisconnectUrl());
                devicesWebView.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                reloadFragment();
            } else {
                devicesWebView.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * DisconnectAndroid clears the stored flag, lets disableServices decide about step
     * notifications, and rebuilds. Any other value starts connecting: from Android 10 (API level
     * 29) activity recognition must be granted first, and earlier versions go straight to
     * GoogleFitActivity with request code 1.
     */
    public void showstepcounter(String toastString) {
        if (toastString.equals("DisconnectAndroid")) {
            sharedPrefMemory.setGoogleFitConnected(false);
            sharedPrefMemory.commit();
            disableServices("GoogleFit");
            reloadFragment();
        } else {
            Toast.makeText(getContext(), "Connecting to android sensor", Toast.LENGTH_SHORT).show();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                verifyPermissions(getActivity(), REQUEST_ACTIVITY_RECOGNITION, activityRecognitionPermissions);
            } else {
                startActivityForResult(new Intent(context, GoogleFitActivity.class), 1);
            }
        }
    }

    /**
     * Disconnecting from GPS calls GpsController.OffGps and rebuilds. Otherwise the toast shows
     * the given text, which is empty when called from onItemClick, and the location permission
     * check starts.
     */
    public void showGPS(String toastString) {

        GpsController gpsController = new GpsController(context);
        if (toastString.equals("Disconnecting from GPS")) {
            gpsController.OffGps();
            reloadFragment();
        } else {
            Toast.makeText(getContext(), toastString, Toast.LENGTH_SHORT).show();
            // This request code pairs with the branch in onRequestPermissionsResult.
            verifyPermissions(getActivity(), DashboardControllerActivity.REQUEST_PERMISSION_GPS, permissions);
        }
    }

    /**
     * Disconnecting clears and commits the stored S Health flag before rebuilding. Connecting
     * opens SHealthRegisterActivity with request code 2, which onActivityResult handles.
     */
    public void startSHealthActivity(String toastString) {
        if (toastString.equals("DisconnectSHealth")) {
            sharedPrefMemory.setIsSHealthConnected(false);
            sharedPrefMemory.commit();
            disableServices("SHealth");
            reloadFragment();
        } else {
            Toast.makeText(getContext(), "Connecting to SHealth", Toast.LENGTH_SHORT).show();
            startActivityForResult(new Intent(context, SHealthRegisterActivity.class), 2);
        }
    }

    /**
     * Step notifications are disabled only when the other step source is also off. Turning off S
     * Health keeps them while the step counter is connected, and the reverse holds too. Any other
     * name does nothing.
     */
    public void disableServices(String sensor_name) {
        switch (sensor_name) {
            case "SHealth":
                if (!sharedPrefMemory.getGoogleFitConnected()) {
                    new Notifications(context).disableSteps();
                }
                break;
            case "GoogleFit":
                if (!sharedPrefMemory.getIsSHealthConnected()) {
                    new Notifications(context).disableSteps();
                }
                break;
        }
    }

    /**
     * With nothing connected, the dialog only says so. Otherwise, dismissing the thank-you dialog
     * logs a MixPanelClass event and starts SyncDataService, plus FitStepService or SHealthService
     * when their flags are set. Those flags come from the isDeviceConnected call made just before.
     */
    public void syncData() {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
        if (!isDeviceConnected()) {
            alertDialogBuilder.setMessage(getResources().getString(R.string.nowearable));
            alertDialogBuilder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                }
            });
        } else {
            alertDialogBuilder.setTitle("Thank You");
            alertDialogBuilder.setMessage(getResources().getString(R.string.backsync));
            alertDialogBuilder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    MixPanelClass.trackEvent("Sync Button Clicked",   // The name of the event to be tracked
                            "Sync Clicked", context);
                    context.startService(new Intent(context, SyncDataService.class));
                    if (connectGoogleFit) {
                        context.startService(new Intent(context, FitStepService.class));
                    }
                    if (connectSHealth) {
                        context.startService(new Intent(context, SHealthService.class));
                    }
                }
            });
        }
        // The dialog is not cancelable, so it can only be closed through its button, which is
        // where the sync starts.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    /**
     * Returns true if any of four stored flags is set: step counter, S Health, any server device,
     * or GPS. As a side effect it refreshes connectGoogleFit and connectSHealth, which syncData
     * depends on.
     */
    private boolean isDeviceConnected() {
        connectGoogleFit = sharedPrefMemory.getGoogleFitConnected();
        connectSHealth = sharedPrefMemory.getIsSHealthConnected();
        boolean connect_status_wearable = sharedPrefMemory.getIsConnectedDevices();
        boolean connect_status_GPS = sharedPrefMemory.getGPSConnected();

        if (connectGoogleFit || connectSHealth || connect_status_wearable || connect_status_GPS) {
            return true;
        } else {
            return false;
        }
    }


    //Prompts the user to turn on location in the system settings
    public void displayPromptForEnablingGPS() {

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(context);

        builder.setMessage(context.getResources().getString(R.string.gpspermission))
                .setPositiveButton(context.getResources().getString(R.string.okay),
                        new DialogInterface.OnClickListener() {
                            public void onClick(@SuppressWarnings("unused") final DialogInterface d,
                                                @SuppressWarnings("unused") final int id) {
                                // Started on the host activity with REQUEST_PERMISSIONFROM_GPS,
                                // the code whose branch in onActivityResult reruns
                                // checkIsGpsEnabled.
                                getActivity().startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), DashboardControllerActivity.REQUEST_PERMISSIONFROM_GPS);
                                d.dismiss();
                                // The fragment is rebuilt right away, before the user returns from
                                // settings.
                                reloadFragment();
                            }
                        })
                .setNegativeButton(context.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface d, @SuppressWarnings("unused") final int id) {
                                d.cancel();
                                // Cancelling also rebuilds, so the GPS switch goes back to its
                                // stored state.
                                reloadFragment();
                            }
                        });
        builder.create().show();
    }

    /**
     * Watches navigation in the connect WebView. It shows the spinner, hides it again for two
     * login pages matched by URL, returns to the list when the server callback path is reached,
     * and hands Google sign-in to a Custom Tab.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("Web2rk", "Url being loaded\n" + url);
            progress_view.setVisibility(View.VISIBLE);
            if (url.contains("https://www.fitbit.com/login/transferpage?disableThirdPartyLogin") || (url.contains("https://accounts.fitbit.com/login?targetUrl"))) {
                progress_view.setVisibility(View.GONE);
            }

            // The callback prefixes are the base URL with /v1/health replaced by /callback/ or
            // /defaultcallback/; for example, host/v1/health becomes host/callback/. Reaching
            // either hides the WebView and fetches the list again. The page still loads, because
            // this branch does not return true.
            if (url.contains(new URLS(context).getBaseUrl().replace("/v1/health", "/callback/")) || url.contains(new URLS(context).getBaseUrl().replace("/v1/health", "/defaultcallback/"))) {
                if (progress_view.getVisibility() == View.VISIBLE) {
                    progress_view.setVisibility(View.GONE);
                }
                Log.i("Web2rk", "Redirecting to App Control after callback");
                devicesWebView.setVisibility(View.GONE);
                fetchDevicesFromServer();
            }
            Log.i("ResearchDroid", "redirect url  " + url);
            // Google sign-in opens in a Custom Tab instead of the WebView, and returning true
            // stops the WebView from loading it.
            if (url.contains("https://accounts.google.com")) {
                Log.i("Web2rk", "Redirecting to Chrome Custom tabs for Google Fit authentication");
                Uri uri = Uri.parse(url);
                CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                intentBuilder.setToolbarColor(getResources().getColor(R.color.colorAccent));
                CustomTabsIntent customTabsIntent = intentBuilder.build();
                customTabsIntent.launchUrl(context, uri);
                if (progress_view.getVisibility() == View.VISIBLE) {
                    progress_view.setVisibility(View.GONE);
                }
                devicesWebView.setVisibility(View.GONE);
                return true;
            }
            // Returning false lets the WebView load every other URL itself.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Back mode is applied only while the WebView is visible, matching the check in
            // onResume.
            if (devicesWebView.getVisibility() == View.VISIBLE) {
                backButton.setVisibility(View.VISIBLE);
                backButtonLabel.setVisibility(View.VISIBLE);
                alertmessage.setVisibility(View.GONE);
                syncDataView.setVisibility(View.GONE);
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // Hides the spinner as soon as the new page starts drawing, without waiting for it to
            // finish loading.
            if (progress_view.getVisibility() == View.VISIBLE) {
                progress_view.setVisibility(View.GONE);
            }
            super.onPageCommitVisible(view, url);

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
    }
}
