/*
 * Resolves service URLs by key. A static map is seeded with default URLs on the first getInstance
 * call, and findUrlFromDns answers from it at once when it holds a non-empty value. Every call
 * then also starts a background DNS TXT lookup of a fixed name. The task parses each "key|value"
 * record into a map and hands it, on the main thread, to a callback that merges it into the shared
 * map. The caller hears from that callback only if it was not already answered from the map.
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

public class DnsManager {

    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String SERVER_URL = "serverUrl";
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";

    /**
     * Number of extra lookups allowed after the first one, so a name that keeps returning nothing
     * is queried up to 11 times.
     */
    private static final int retryCount = 10;

    private static DnsManager instance;

    /**
     * Shared by all calls and keyed by the constants above. Entries are only added or overwritten,
     * never removed, so a DNS value replaces a default while a key absent from DNS keeps its
     * default.
     */
    private static Map<String, String> cache = new HashMap<>();

    private DnsManager() {
    }

    /**
     * The defaults are seeded only when the instance is first created, so the map is filled before
     * any findUrlFromDns call through the instance.
     */
    public static DnsManager getInstance() {

        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    public void findUrlFromDns(Context context, final String urlKey, final GetUrlCallback callback) {
        // Records whether the caller was already answered from the map. The refresh below still
        // runs to update the map, but the callback then stays silent, so onUrlFound or onError
        // fires at most once per call.
        final boolean completionCalled = !TextUtils.isEmpty(cache.get(urlKey));
        if (completionCalled) {
            callback.onUrlFound(cache.get(urlKey));
        }
        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> result) {
                // An empty value counts as missing, for example a record "serverUrl" with no pipe.
                // The map is merged only on this branch, so when the requested key is missing,
                // other keys in the same reply are discarded too.
                if (result.containsKey(urlKey) && !TextUtils.isEmpty(result.get(urlKey))) {
                    updateCache(result);
                    if (completionCalled) {
                        return;
                    }
                    callback.onUrlFound(result.get(urlKey));
                } else {
                    if (completionCalled) {
                        return;
                    }
                    // The error code tells the two failures apart: -2 means the network was up but
                    // the record lacked the key, and -1 means there was no connection.
                    if (NetworkUtils.isConnected(context)) {
                        callback.onError(context.getString(R.string.dns_missing_url, urlKey, "txt-records.example"), -2);
                    } else {
                        callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                    }
                }
            }
        };
        new DnsSpotifyAsyncTask(refreshDnsCallback).execute(new Pair<>(context, "txt-records.example"));
    }

    /**
     * Gives every known key a URL before any DNS reply arrives, so a later refresh only has to
     * override them.
     */
    private static void addDefaultUrlsToCache() {
        Map<String, String> urls = new HashMap<>();
        if (!TextUtils.isEmpty("https://www.portal.example/login_site.php#creation?webViewMode=1")) {
            urls.put(ACCOUNT_CREATION_URL, "https://www.portal.example/login_site.php#creation?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.portal.example/gestion/api/v1")) {
            urls.put(SERVER_API_URL, "https://www.portal.example/gestion/api/v1");
        }
        if (!TextUtils.isEmpty("https://www.portal.example/")) {
            urls.put(SERVER_URL, "https://www.portal.example/");
        }
        if (!TextUtils.isEmpty("https://www.portal.example/gestion/api/v1.1")) {
            urls.put(SERVER_API_URL_ANONYMOUS, "https://www.portal.example/gestion/api/v1.1");
        }
        if (!TextUtils.isEmpty("https://www.portal.example/oublie_login.php?webViewMode=1")) {
            urls.put(FORGET_PASSWORD_URL, "https://www.portal.example/oublie_login.php?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.portal.example/meyclub_autoconnect.php")) {
            urls.put(MEY_CLUB_URL, "https://www.portal.example/meyclub_autoconnect.php");
        }
        if (!TextUtils.isEmpty("https://www.portal.example/page.php?id=-200")) {
            urls.put(MY_ACCOUNT_URL, "https://www.portal.example/page.php?id=-200");
        }

        updateCache(urls);
    }

    private static void updateCache(Map<String, String> urls) {
        cache.putAll(urls);
    }

    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            mRefreshDnsCallback = refreshDnsCallback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... dnsName) {
            // Only the first pair passed to execute is used. Its first element is the Context
            // handed to the lookup, and its second is the DNS name.
            String name = dnsName[0].second;
            if (name == null) {
                return new HashMap<>();
            }

            List<String> stringList = lookupForTXT(dnsName[0].first, name, retryCount);
            if (stringList == null) {
                return new HashMap<>();
            }

            // Each record is "key|value"
            Map<String, String> result = new HashMap<>();
            for (String s : stringList) {
                String[] value = s.replace("\"", "").split("\\|");
                // A record made only of pipes splits into zero fields and is logged and skipped.
                if (value.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + s);
                } else if (value.length < 2) {
                    result.put(value[0], "");
                } else {
                    result.put(value[0], value[1]);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);
            // AsyncTask runs this on the main thread, so the callback's map merge and caller
            // notification happen there.
            mRefreshDnsCallback.onRefreshFinished(result);
        }

        /**
         * @param queryString The name whose TXT records are looked up
         * @param retryCountValue How many more times to retry while no record is found
         */
        private List<String> lookupForTXT(Context context, String queryString, int retryCountValue) {

            Log.i("DNS", "performLookup for " + queryString);
            // Names of three characters or fewer get null, which doInBackground turns into an
            // empty map without querying.
            if (queryString.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }
            List<String> stringList = new ArrayList<>();

            Lookup lookup;
            SimpleResolver sresolver;
            // Each attempt creates its own cache and clears it afterwards, so no answer stored by
            // one attempt is reused by a retry.
            Cache cache = new Cache();
            try {
                lookup = new Lookup(queryString, Type.TXT);
                sresolver = new SimpleResolver();
                sresolver.setTCP(true);

                lookup.setCache(cache);
                lookup.setResolver(sresolver);

                LookupExtKt.prepare(lookup, context);

                // Run set functions first!
                Record[] records = lookup.run();

                // Lookup.run returns null when the query fails, leaving the list empty and letting
                // the retry below run.
                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    for (Record record : records) {
                        Log.i("DNS", record.rdataToString());
                        stringList.add(record.rdataToString());
                    }
                }
            } catch (TextParseException tpe) {
                Log.i("DNS", "TextParseException: " + tpe.toString());
            } catch (UnknownHostException uhe) {
                Log.i("DNS", "Resolver not found: " + uhe.toString());
            } catch (Exception ex) {
                Log.i("DNS", "UnknownException: " + ex.getMessage());
            }
            cache.clearCache();
            // Exceptions caught above also end here with an empty list, so they are retried the
            // same way. Recursion depth is bounded by retryCount, and after the last attempt an
            // empty list is returned rather than null.
            if (stringList.isEmpty() && retryCountValue > 0) {
                return lookupForTXT(context, queryString, retryCountValue - 1);
            }
            return stringList;
        }
    }

}
