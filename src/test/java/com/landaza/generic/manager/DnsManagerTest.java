/*
 * Checks DnsManager.findUrlFromDns against a live DNS server: a key published only in DNS comes
 * back with its url, and a key DNS lacks is an error whose code tells a missing record apart from
 * a device with no network.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Needs the DNS stand-in of stubs/dns.conf running.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Asks DnsManager for the key and waits for its DNS refresh to end; answers the url or "code message". */
    private String find(String urlKey) throws InterruptedException {
        // A one-slot array is used because the anonymous callback cannot assign a local; it stays
        // null if no callback runs.
        String[] answer = new String[1];
        DnsManager.getInstance().findUrlFromDns(context, urlKey, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                answer[0] = url;
            }

            @Override
            public void onError(String message, int code) {
                answer[0] = code + " " + message;
            }
        });
        CountDownLatch refreshed = new CountDownLatch(1);
        // Queued behind the refresh on the serial executor, this countdown runs only after the
        // refresh ends.
        AsyncTask.SERIAL_EXECUTOR.execute(refreshed::countDown);
        assertTrue(refreshed.await(30, TimeUnit.SECONDS));
        // Running the main looper delivers callbacks posted there before the answer is read.
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    @Test
    public void keyThatOnlyDnsPublishesComesBackWithItsUrl() throws Exception {
        assertEquals("http://dns.customer-site.example/help.php", find("helpUrl"));
    }

    @Test
    public void keyThatDnsLacksIsAnErrorThatTellsWhetherTheDeviceIsOnline() throws Exception {
        assertEquals("-2 " + context.getString(R.string.dns_missing_url, "missingUrl", "urls-config.example"),
                find("missingUrl"));

        // With no active network info, the same missing key is expected to give code -1 and the
        // no-internet message instead of -2.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("-1 " + context.getString(R.string.networking_noInternet_message), find("missingUrl"));
    }
}
