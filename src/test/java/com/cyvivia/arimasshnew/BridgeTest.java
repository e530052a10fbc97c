/*
 * Robolectric tests that start MainActivity, take the JSInterface it registered as Android, and
 * call its methods directly as the page would. Results are read back through shadows: the latest
 * toast, the WebView's last loaded URL, the vibrator, and a ConnectivityManager whose active and
 * per-type network infos each test sets. startBridge and waitFor are static so HubTest reuses
 * them.
 */
package com.cyvivia.arimasshnew;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private JSInterface bridge;

    // Starts MainActivity and gives the bridge that it registered for the page
    static JSInterface startBridge() {
        // setupActivity runs the activity through onCreate, so the WebView and its bridge exist
        // when this returns.
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        // setContentView placed the WebView as the only child of the android.R.id.content frame,
        // hence child 0.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (JSInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    // Runs the main looper, where AsyncTask results arrive, until the condition holds
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Background work gets up to 60 seconds; fail throws, which ends the loop.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            // Idling runs everything already posted to the main looper; the 20 ms sleep lets
            // background threads progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Before
    public void start() {
        bridge = startBridge();
    }

    @Test
    public void launcherStartsThePageWithEveryBridgeMethodAndCallback() throws Exception {
        // The test expects the bridge's context to be the activity that MainActivity passed to it.
        Activity activity = (Activity) bridge.mContext;
        assertEquals(MainActivity.class.getName(),
                activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
        assertTrue(bridge.mWebView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/index.html", shadowOf(bridge.mWebView).getLastLoadedUrl());
        String page = new String(activity.getAssets().open("index.html").readAllBytes(), UTF_8);
        // getMethods also lists inherited public methods, but only @JavascriptInterface ones are
        // reachable from the page. Each of those must be called there, as in "Android.showToast(",
        // so a bridge method the page never calls fails here.
        for (Method method : JSInterface.class.getMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)) {
                assertTrue(method.getName(), page.contains("Android." + method.getName() + "("));
            }
        }
        // These are the functions that the javascript: URLs loaded by the bridge call, as HubTest
        // checks, so each must be defined in the page.
        for (String callback : new String[] {"GetHomeID", "GetHomeData", "ResetHomeData", "ResetAlarmData", "ResetDevice",
                "GetRfAlarmData", "GetDefined", "SaveActiveAlarmData", "SetDefined", "RefreshModuleInfo"}) {
            assertTrue(callback, page.contains("function _callback" + callback + "("));
        }
    }

    @Test
    public void showToastShowsTheText() {
        bridge.showToast("Door open");
        assertEquals("Door open", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getIPGivesAnIPv4AddressOfThisDevice() throws Exception {
        // A literal address needs no lookup. An empty string resolves to the loopback address, so
        // an empty result would fail the loopback check.
        InetAddress address = InetAddress.getByName(bridge.getIP());
        assertTrue(address instanceof Inet4Address);
        assertFalse(address.isLoopbackAddress());
        // getByInetAddress gives null when no interface of this machine carries the address.
        assertTrue(NetworkInterface.getByInetAddress(address) != null);
    }

    /**
     * The active info answers getActiveNetworkInfo, and the wifi and mobile infos are what
     * getNetworkInfo gives for those types.
     */
    private void setNetworks(NetworkInfo active, NetworkInfo wifi, NetworkInfo mobile) {
        ShadowConnectivityManager connectivity = shadowOf(bridge.mContext.getSystemService(ConnectivityManager.class));
        connectivity.setActiveNetworkInfo(active);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
    }

    /**
     * Subtype 0, marked available, with the detailed and the coarse state both connected or both
     * disconnected.
     */
    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void getNetworkTypeTellsWhichNetworksAreConnected() {
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, true);
        NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, true);
        // With no active network the expected answer is "none", even though the wifi and mobile
        // infos both say connected.
        setNetworks(null, wifi, mobile);
        assertEquals("none", bridge.getNetworkType());
        setNetworks(wifi, wifi, network(ConnectivityManager.TYPE_MOBILE, false));
        assertEquals("wifi", bridge.getNetworkType());
        setNetworks(mobile, network(ConnectivityManager.TYPE_WIFI, false), mobile);
        assertEquals("mobile", bridge.getNetworkType());
        setNetworks(wifi, wifi, mobile);
        assertEquals("both", bridge.getNetworkType());
        // An active ethernet network with neither wifi nor mobile info is expected to give
        // "other".
        setNetworks(network(ConnectivityManager.TYPE_ETHERNET, true), null, null);
        assertEquals("other", bridge.getNetworkType());
    }

    @Test
    public void scanDevicesToastsTheConnectionStates() {
        NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, true);
        setNetworks(mobile, network(ConnectivityManager.TYPE_WIFI, false), mobile);
        // The expected toast lists, in order, whether the active network, wifi and mobile are
        // connected: here true, false, true.
        bridge.scanDevices();
        assertEquals("[true,false,true]", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedPreferencesLoadBack() {
        bridge.SavePreferences("room", "kitchen");
        bridge.SavePreferences("zone", "2");
        assertEquals("kitchen", bridge.LoadPreferences("room"));
        assertEquals("2", bridge.LoadPreferences("zone"));
        // A key that was never saved is expected to load as "" rather than null.
        assertEquals("", bridge.LoadPreferences("never"));
    }

    @Test
    public void vibrateRunsTheVibratorForTheTime() {
        bridge.Vibrate(300);
        ShadowVibrator vibrator = shadowOf(bridge.mContext.getSystemService(Vibrator.class));
        assertTrue(vibrator.isVibrating());
        // getMilliseconds reports the duration of the last vibrate request.
        assertEquals(300, vibrator.getMilliseconds());
    }
}
