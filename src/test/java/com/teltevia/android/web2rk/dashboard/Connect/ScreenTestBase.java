/*
 * Base for the Robolectric screen tests. Before each test it starts a HealthServer on the port of
 * the app's gethealth_url string, serving data from stubs/server, and it stops that server after
 * the test. Tests call launch or launchAndWaitForList first, since every row helper reads the
 * activity that launch sets. Rows are found by their display name among the RecyclerView's
 * children. waitFor alternates idling the main looper with short sleeps, so background answers can
 * post back before a condition is judged.
 */
package com.teltevia.android.web2rk.dashboard.Connect;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltevia.android.web2rk.R;
import com.teltevia.android.web2rk.dashboard.DashboardControllerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import healthserver.HealthServer;

/** Starts the server stand-in on the configured address and launches the app as its launcher does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    Application app;
    HealthServer server;
    /**
     * Replaced on each launch; kept so a test can drive further lifecycle steps.
     */
    ActivityController<DashboardControllerActivity> controller;
    DashboardControllerActivity activity;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The URL must name its port explicitly, since getPort() gives -1 otherwise. The data
        // folder is resolved against the working directory.
        server = new HealthServer(URI.create(app.getString(R.string.gethealth_url)).getPort(), Paths.get("stubs/server"));
    }

    @After
    public void stopServer() {
        // Stopping at once frees the port, so the next test's server can bind it again.
        server.stop();
    }

    SharedPreferences prefs() {
        // Tests seed these preferences before launch and read them after toggles.
        return app.getSharedPreferences("SharedPrefMemory", Context.MODE_MULTI_PROCESS);
    }

    void launch(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its fragment
        // and list exist once it returns.
        controller = Robolectric.buildActivity(DashboardControllerActivity.class, intent).setup();
        activity = controller.get();
    }

    void launchAndWaitForList() {
        launch(null);
        // The list counts as loaded once the fragment's progress view is gone and at least one row
        // is laid out.
        waitFor(() -> fragment().progress_view.getVisibility() == View.GONE && !rows().isEmpty());
    }

    DeviceListViewController fragment() {
        // The cast fails if another fragment occupies container_frame.
        return (DeviceListViewController) activity.getSupportFragmentManager().findFragmentById(R.id.container_frame);
    }

    /** Runs the main looper until the condition holds, and still holds once late answers are in. */
    void waitFor(BooleanSupplier condition) {
        // Ten seconds of wall-clock time, measured from the call.
        long end = System.currentTimeMillis() + 10000;
        // The condition must hold on three passes in a row, and any false pass resets the count.
        // Example: true, false, true, true, true succeeds on the fifth pass.
        for (int held = 0; held < 3; ) {
            idle();
            held = condition.getAsBoolean() ? held + 1 : 0;
            // The deadline is checked after each pass, so a condition never met fails the test
            // with "timed out".
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The sleep gives background threads, such as HTTP calls to the server, time to
                // post results to the main looper before the next idle.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // BooleanSupplier-based waiting declares no checked exceptions, so the
                // interruption is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    /** The rows on screen in their order, by display name. */
    Map<String, View> rows() {
        // LinkedHashMap keeps screen order. A repeated name keeps its first position but maps to
        // the later row.
        Map<String, View> rows = new LinkedHashMap<>();
        RecyclerView list = activity.findViewById(R.id.devicelist);
        // Only children the RecyclerView has laid out are seen, and a missing list gives an empty
        // map.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.put(((TextView) row.findViewById(R.id.device_name)).getText().toString(), row);
        }
        return rows;
    }

    boolean isOn(String name) {
        View row = rows().get(name);
        // A row that is not shown counts as off.
        return row != null && ((Switch) row.findViewById(R.id.device_switch)).isChecked();
    }

    String status(String name) {
        // Throws NullPointerException when no row has that name, as toggle does.
        return ((TextView) rows().get(name).findViewById(R.id.device_status)).getText().toString();
    }

    /** The user's toggle of a row's switch. */
    void toggle(String name) {
        // performClick flips the switch and runs its listeners as a tap would.
        rows().get(name).findViewById(R.id.device_switch).performClick();
    }

    static void idle() {
        // Runs every task queued on the main looper so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does a browser's part: calls the URL and gives back where it redirects. */
    static String redirectOf(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302's Location header stays readable.
        connection.setInstanceFollowRedirects(false);
        // Reading the response code is what sends the request.
        connection.getResponseCode();
        // Null when the response carries no Location header.
        return connection.getHeaderField("Location");
    }
}
