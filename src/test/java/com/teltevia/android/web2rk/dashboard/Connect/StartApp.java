package com.teltevia.android.web2rk.dashboard.Connect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.teltevia.android.web2rk.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start in its host: launches the launcher activity as a first run against the server
 * stand-in, which must already run (see README), prints what the screen shows and saves a
 * screenshot to target/screenshot.png. Outside the default test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ScreenTestBase {

    @Override
    public void startServer() {
    }

    @Override
    public void stopServer() {
    }

    @Test
    public void start() throws Exception {
        launchAndWaitForList();
        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.top_label_title)).getText());
        for (String name : rows().keySet()) {
            System.out.println("Row: " + name + " | switch " + (isOn(name) ? "on" : "off") + " | " + status(name));
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
