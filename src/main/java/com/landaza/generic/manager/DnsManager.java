/*
 * Resolves named service URLs for the app from a static key-to-URL map, which is seeded with
 * built-in defaults and refreshed from DNS TXT records. getInstance must run first, because it
 * creates the singleton and seeds the map. findUrlFromDns answers at once from the map when it
 * can, then always starts a background TXT lookup. That task parses each record as key|value into
 * a new map and returns it on the main thread, where the requested key decides whether the shared
 * map is updated and whether the caller gets a URL or an error.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Manager for dns servers update
 */
public class DnsManager {
    /**
     * Keys under which URLs are kept in the map; DNS records are expected to carry one of them
     * before the bar.
     */
    public static final String SERVER_URL = "serverUrl";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";

    /**
     * Retries after the first attempt: an empty result with 10 left allows up to 10 more queries,
     * so one refresh runs at most 11 lookups.
     */
    private final static int retryCount = 10;

    private static DnsManager instance = null;

    /**
     * Static, so it is shared by all callers; DNS values overwrite the defaults stored under the
     * same key.
     */
    private static Map<String, String> cache = new HashMap<>();

    private DnsManager() {
    }

    /**
     * Defaults are seeded only when the singleton is first created, so later calls keep any values
     * already updated from DNS.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    /**
     * Try to get a dns record with key as a key.
     *
     * @param context The app context
     * @param urlKey The key to get url
     * @param callback The callback to notify the client if the url is found or not.
     */
    public void findUrlFromDns(Context context, String urlKey, GetUrlCallback callback) {
        // With a cached URL the caller is answered immediately, and this flag then keeps the
        // refresh from calling back again, so each call notifies exactly once.
        boolean completionCalled = cache.get(urlKey) != null;
        if (completionCalled) {
            callback.onUrlFound(cache.get(urlKey));
        }
        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> records) {
                // A missing or empty value counts as not found, and in that case the shared map is
                // left unchanged even if other keys came back.
                if (!records.containsKey(urlKey) || TextUtils.isEmpty(records.get(urlKey))) {
                    if (!completionCalled) {
                        // Error codes tell the causes apart: -2 when the device is online but the
                        // records lack the key, and -1 when there is no connection.
                        if (NetworkUtils.isConnected(context)) {
                            callback.onError(context.getString(R.string.dns_missing_url, urlKey, "urls-config.example"), -2);
                        } else {
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }
                    }
                } else {
                    // Merges every returned key, not just the requested one, so one refresh
                    // updates all URLs.
                    DnsManager.updateCache(records);
                    if (!completionCalled) {
                        callback.onUrlFound(records.get(urlKey));
                    }
                }
            }
        };
        // The refresh runs even after a cached answer, so later calls get current values.
        new DnsSpotifyAsyncTask(refreshDnsCallback).execute(new Pair<>(context, "urls-config.example"));
    }

    /**
     * doInBackground runs the query off the main thread, and onPostExecute hands the parsed map to
     * the callback on the main thread.
     */
    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {
        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback callback) {
            mRefreshDnsCallback = callback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... params) {
            // A null hostname or a failed lookup yields an empty map rather than null, so the
            // callback can always call containsKey on the result.
            String dnsKey = params[0].second;
            if (dnsKey == null) {
                return new HashMap<>();
            }
            List<String> records = lookupForTXT(params[0].first, dnsKey, retryCount);
            if (records == null) {
                return new HashMap<>();
            }
            // Update urls
            Map<String, String> newCache = new HashMap<>();
            for (String record : records) {
                // TXT data comes back quoted, so "key|value" becomes key|value before it is split.
                record = record.replace("\"", "");
                // Separates the key from its value
                String[] recordSplit = record.split("\\|");
                // A record made only of separators, such as |, splits into an empty array because
                // Java drops trailing empty strings.
                if (recordSplit.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + record);// Bad formatted record
                } else if (recordSplit.length < 2) {
                    // For key| only the key survives the split; it is stored with an empty value,
                    // which findUrlFromDns treats as missing.
                    newCache.put(recordSplit[0], "");
                } else {
                    // Only the first two parts are used, so in a|b|c the c is dropped; a later
                    // record with the same key replaces an earlier one.
                    newCache.put(recordSplit[0], recordSplit[1]);
                }
            }
            return newCache;
        }

        @Override
        protected void onPostExecute(final Map<String, String> records) {
            super.onPostExecute(records);
            mRefreshDnsCallback.onRefreshFinished(records);
        }

        /**
         * List all TXT records for the given hostname.
         *
         * @param context  an app context
         * @param hostname the hostname to query
         * @return a list of all Strings responded
         */
        private List<String> lookupForTXT(Context context, String hostname, int retry) {
            Log.i("DNS", "performLookup for " + hostname);
            // Hostnames of three characters or fewer return null without any retry, and
            // doInBackground turns that null into an empty map.
            if (hostname.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> records = new ArrayList<>();
            Lookup lookup = null;
            SimpleResolver resolver = null;

            // Each attempt gets a fresh cache that is cleared afterwards, so a retry queries the
            // resolver again instead of reusing an earlier answer.
            Cache cache = new Cache();
            try {
                lookup = new Lookup(hostname, Type.TXT);
                resolver = new SimpleResolver();
                // Queries go over TCP instead of UDP.
                resolver.setTCP(true);
                lookup.setCache(cache);
                lookup.setResolver(resolver);

                LookupExtKt.prepare(lookup, context);

                // run returns null when the lookup fails; records then stays empty and a retry
                // follows.
                Record[] result = lookup.run();
                if (result != null) {
                    Log.i("DNS", "Number of records found: " + result.length);

                    for (int i = 0; i < result.length; i++) {
                        Log.i("DNS", result[i].rdataToString());
                        records.add(result[i].rdataToString());
                    }
                }

            } catch (TextParseException textParseException) {
                Log.i("DNS", "TextParseException: " + textParseException.toString());
            } catch (UnknownHostException unknownHostException) {
                Log.i("DNS", "Resolver not found: " + unknownHostException.toString());
            } catch (Exception e) {
                // Exceptions are only logged; records stays empty, so the failure leads to a retry
                // and never reaches the caller.
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }
            cache.clearCache();
            // Recurses with the counter reduced by one while nothing was found; when it reaches 0,
            // the empty list is returned.
            if (records.isEmpty() && retry > 0) {
                return lookupForTXT(context, hostname, retry - 1);
            }
            return records;
        }
    }

    /**
     * Puts a built-in URL under each key, so callers can get an answer before any DNS response
     * arrives.
     */
    private static void addDefaultUrlsToCache() {
        Map<String, String> defaultCache = new HashMap<>();
        if (!TextUtils.isEmpty("https://www.customer-site.example/login_site.php#creation?webViewMode=1")) {
            defaultCache.put(ACCOUNT_CREATION_URL, "https://www.customer-site.example/login_site.php#creation?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.customer-site.example/gestion/api/v1")) {
            defaultCache.put(SERVER_API_URL, "https://www.customer-site.example/gestion/api/v1");
        }
        if (!TextUtils.isEmpty("https://www.customer-site.example/")) {
            defaultCache.put(SERVER_URL, "https://www.customer-site.example/");
        }
        if (!TextUtils.isEmpty("https://www.customer-site.example/gestion/api/v1.1")) {
            defaultCache.put(SERVER_API_URL_ANONYMOUS, "https://www.customer-site.example/gestion/api/v1.1");
        }
        if (!TextUtils.isEmpty("https://www.customer-site.example/oublie_login.php?webViewMode=1")) {
            defaultCache.put(FORGET_PASSWORD_URL, "https://www.customer-site.example/oublie_login.php?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.customer-site.example/meyclub_autoconnect.php")) {
            defaultCache.put(MEY_CLUB_URL, "https://www.customer-site.example/meyclub_autoconnect.php");
        }
        if (!TextUtils.isEmpty("https://www.customer-site.example/page.php?id=-200")) {
            defaultCache.put(MY_ACCOUNT_URL, "https://www.customer-site.example/page.php?id=-200");
        }
        updateCache(defaultCache);
    }

    /**
     * putAll overwrites the keys present in newCache and keeps all the others.
     */
    private static void updateCache(Map<String, String> newCache) {
        cache.putAll(newCache);
    }
}
