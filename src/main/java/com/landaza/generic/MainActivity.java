/*
 * Builds a screen holding one text view and asks DnsManager for the server url, showing the url it
 * reports or, on failure, only the error message and not its code.
 */
package com.landaza.generic;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.DnsManager;

/**
 * Shows the server url found by DnsManager, or why none was found.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        setContentView(textView);
        // Each callback replaces the view's text, so whichever answer arrives last stays on
        // screen.
        DnsManager.getInstance().findUrlFromDns(this, DnsManager.SERVER_URL, new GetUrlCallback() {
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
