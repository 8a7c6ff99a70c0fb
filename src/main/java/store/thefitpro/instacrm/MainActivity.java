/*
 * The launcher: shows the dashboard in a WebView, where staff sign in. After each page load the
 * web login's session cookie is in CookieManager, so it pairs in the background, and when the
 * dashboard answers with tracking enabled it starts TrackService.
 */
package store.thefitpro.instacrm;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        WebView web = findViewById(R.id.web);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) { pair(); }
        });
        web.loadUrl(Prefs.BASE);
        requestPermissions(new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS }, 1);
    }

    /** Net.pair does network I/O, so it runs off the main thread. */
    private void pair() {
        final Context app = getApplicationContext();
        new Thread(() -> {
            if (Net.pair(app) && Prefs.enabled(app)) {
                app.startForegroundService(new Intent(app, TrackService.class));
            }
        }).start();
    }
}
