/*
 * Shows, in a bare TextView that fills the activity, the URL that DnsManager finds for the
 * intent's "key" extra, or the error message when finding it fails.
 */
package com.landaza.generic;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.DnsManager;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView textView = new TextView(this);
        setContentView(textView);

        String key = getIntent().getStringExtra("key");
        // A missing key extra falls back to DnsManager.SERVER_API_URL, and either callback
        // replaces the screen's only text.
        DnsManager.getInstance().findUrlFromDns(this, key != null ? key : DnsManager.SERVER_API_URL, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                textView.setText(url);
            }

            @Override
            public void onError(String message, int code) {
                textView.setText(message);
            }
        });
    }
}
