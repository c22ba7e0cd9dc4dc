/*
 * Reads a whole asset into one string. It copies 4096-byte chunks into memory, then decodes the
 * bytes as UTF-8.
 */
package com.teltevia.android.web2rk.survey;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SurveyUtils {

    //Returns the asset's text, or null when it can't be read
    public static String loadJSONFromAsset(Context context, String fileName) {
        try (InputStream is = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 only at end of stream. A short read of n bytes writes just those n.
            for (int n; (n = is.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
