package com.jaldemex.mycamview;

import android.os.AsyncTask;

import com.torsavio.cloud.Tools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the store for the current version of this app. The result is the version string, or null
 * when the store cannot be asked or its page shows no version; it never throws.
 */
public class VersionChecker extends AsyncTask<Void, Void, String> {
    // The store's page of this app; the setting mycamview.store.url points the check elsewhere.
    public static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.jaldemex.mycamview&hl=en";
    /**
     * Group 1 takes only a dotted number, so a page showing text such as "Varies with device"
     * gives no match and null. For example, ">1.2.3<" yields "1.2.3", which is 3 digits once the
     * dots are dropped.
     */
    private static final Pattern VERSION = Pattern.compile("itemprop=\"softwareVersion\"[^>]*>\\s*([0-9]+(\\.[0-9]+)*)\\s*<");

    @Override
    protected String doInBackground(Void... voids) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("mycamview.store.url", STORE_URL)).openConnection();
            // A stalled connect or read gives up after 5 seconds and ends in the catch below,
            // which returns null.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                InputStream in = conn.getInputStream();
                byte[] buf = new byte[4096];
                // Reads until read returns -1 at end of stream. It never returns 0 for a non-empty
                // buffer.
                for (int n; (n = in.read(buf)) > 0; )
                    page.write(buf, 0, n);
                Matcher m = VERSION.matcher(new String(page.toByteArray(), StandardCharsets.UTF_8));
                // SplashScreenActivity reads the version into one int, so more digits cannot be told.
                if (m.find() && m.group(1).replace(".", "").length() <= 9) {
                    Tools.Log_2.Print(2, "Store version : " + m.group(1));
                    return m.group(1);
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return null;
    }
}
