/*
 * Stand-in for a browser app's page view (http and https, Custom Tabs and Trusted Web Activities
 * alike): it loads the page it is opened with and closes when the page has loaded, as a user who
 * is done with it does.
 */
package example.browser;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class BrowserActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri page = getIntent().getData();
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection();
                Log.i("Browser", "Loaded " + page + ": HTTP " + connection.getResponseCode());
                connection.disconnect();
            } catch (IOException e) {
                Log.w("Browser", "Could not load " + page, e);
            }
            runOnUiThread(this::finish);
        }).start();
    }
}
