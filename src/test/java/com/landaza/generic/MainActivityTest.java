/*
 * Launches MainActivity in Robolectric against a local DNS server that publishes TXT records for
 * txt-records.example, and checks the text it shows for built-in, published, unknown and offline
 * keys. It also checks NetworkUtils and Lookup.prepare. The server process is started once per JVM
 * and kept in a static field. Before each test, AsyncTasks are made to run inline and DnsManager's
 * singleton is cleared, so every launch starts from a new manager.
 */
package com.landaza.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.manager.DnsManager;
import com.landaza.generic.utils.NetworkUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This is the value served under the newsUrl key, and publishedKeyShowsThePublishedUrl expects
     * to get it back unchanged.
     */
    private static final String PUBLISHED_URL = "https://news.test/";
    /**
     * Stays null until the first setUp starts the server, and then holds its host:port for every
     * later test in the JVM.
     */
    private static String dnsServer;

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    /** Starts Debian's dnsmasq, the stand-in for the app's DNS server, once, and points dnsjava at it. */
    @Before
    public void setUp() throws Exception {
        if (dnsServer == null) {
            int port;
            // Binding port 0 gets a free port from the OS, which the socket gives up again when it
            // closes so the server can take it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            Process dnsmasq = new ProcessBuilder("dnsmasq", "-k", "--pid-file", "--port=" + port, "--listen-address=127.0.0.1",
                    "--bind-interfaces", "--no-resolv", "--no-hosts", "--txt-record=txt-records.example,newsUrl|" + PUBLISHED_URL,
                    "--txt-record=txt-records.example,bareKey").inheritIO().start();
            // No teardown stops the server, so this hook kills it when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(dnsmasq::destroy));
            // Tries a TCP connect every 100 ms until the server accepts. Attempt 50 rethrows, so
            // the wait lasts about 5 s at most.
            for (int i = 0; ; i++) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException e) {
                    if (i == 50) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
            dnsServer = "127.0.0.1:" + port;
            // dnsjava reads dns.server when its resolver config is refreshed, so any default
            // resolver created afterwards asks this server.
            System.setProperty("dns.server", dnsServer);
            ResolverConfig.refresh();
        }
        // Runs every AsyncTask inline on the calling thread, so its work has finished before
        // launch reads the view.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Resetting the static instance field through reflection keeps URLs and refresh results
        // from leaking between tests.
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts MainActivity as the launcher does, with the key extra when one is given, and returns the text it shows. */
    static String launch(String key) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (key != null) {
            intent.putExtra("key", key);
        }
        // setup() drives the activity through create, start and resume, and idling the main looper
        // then delivers posted callbacks before the text is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // MainActivity sets its TextView as the whole content view, so it is child 0 of
        // android.R.id.content.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    private String missing(String key) {
        // Builds the expected message from the dns_missing_url format, filled in with the key and
        // the queried domain.
        return context.getString(R.string.dns_missing_url, key, "txt-records.example");
    }

    @Test
    public void startShowsTheServerApiUrl() {
        // A null key adds no extra, so the activity looks up SERVER_API_URL.
        assertEquals("https://www.portal.example/gestion/api/v1", launch(null));
    }

    @Test
    public void builtInKeyShowsItsBuiltInUrl() {
        assertEquals("https://www.portal.example/page.php?id=-200", launch(DnsManager.MY_ACCOUNT_URL));
    }

    @Test
    public void publishedKeyShowsThePublishedUrl() {
        assertEquals(PUBLISHED_URL, launch("newsUrl"));
    }

    @Test
    public void unknownKeyOnlineShowsMissingUrl() {
        assertEquals(missing("unknownUrl"), launch("unknownUrl"));
    }

    @Test
    public void unknownKeyOfflineShowsNoInternet() {
        // With no active network info, the unknown key yields the no-internet message rather than
        // the missing-URL one.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertEquals(context.getString(R.string.networking_noInternet_message), launch("unknownUrl"));
    }

    @Test
    public void recordRules() {
        // A record "key" with no value counts as missing
        assertEquals(missing("bareKey"), launch("bareKey"));
        // A refresh keeps the built-in URLs that the DNS didn't publish
        launch("newsUrl");
        assertEquals("https://www.portal.example/", launch(DnsManager.SERVER_URL));
    }

    @Test
    public void isConnectedFollowsTheActiveNetwork() {
        // Robolectric's default active network is connected, so the first check is true.
        assertTrue(NetworkUtils.isConnected(context));
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isConnected(context));
    }

    private Record[] preparedLookup() throws Exception {
        Lookup lookup = new Lookup("txt-records.example", Type.TXT);
        // A TCP SimpleResolver built from the default config targets the local server, which
        // prepare then keeps or replaces.
        SimpleResolver resolver = new SimpleResolver();
        resolver.setTCP(true);
        lookup.setResolver(resolver);
        LookupExtKt.prepare(lookup, context);
        return lookup.run();
    }

    @Test
    public void prepareAsksTheDnsServersOfTheNetworkWhereItNamesAny() throws Exception {
        // Both TXT records come back, so prepare left the resolver pointing at the local server.
        assertEquals(2, preparedLookup().length);
        // Nothing serves DNS at this address: the lookup finds nothing once it goes there
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addDnsServer(InetAddress.getByName("127.0.0.2"));
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.getActiveNetwork(), linkProperties);
        assertNull(preparedLookup());
    }
}
