/*
 * Runs MainActivity under Robolectric and checks its text twice: right after a fresh DnsManager is
 * made it shows the built-in url, and once the DNS refresh has run, a newly built activity shows
 * the url read from DNS.
 */
package com.landaza.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landaza.generic.manager.DnsManager;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app. Needs the DNS stand-in of stubs/dns.conf running.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static String shown() {
        // setup() takes the activity through create, start and resume; the text view it set as
        // content is the first child of android.R.id.content.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void showsTheDefaultServerUrlThenTheOneFromDns() throws Exception {
        // DnsManager's cache is static: start again from the built-in defaults
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A null target works because the field is static.
        instance.set(null, null);
        assertEquals("https://www.customer-site.example/", shown());

        CountDownLatch refreshed = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this countdown fires only after tasks queued
        // before it, such as the refresh.
        AsyncTask.SERIAL_EXECUTOR.execute(refreshed::countDown);
        assertTrue(refreshed.await(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://dns.customer-site.example/", shown());
    }
}
