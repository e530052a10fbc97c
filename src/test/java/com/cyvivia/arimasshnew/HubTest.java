package com.cyvivia.arimasshnew;

import static com.cyvivia.arimasshnew.BridgeTest.startBridge;
import static com.cyvivia.arimasshnew.BridgeTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import hub.HubStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HubTest {
    /**
     * The hub accepts SSH only for user pi with exactly this password, so it must equal what the
     * bridge sends.
     */
    private static final String PASSWORD = "SSH_PASSWORD_PLACEHOLDER"; // SmartHomeRpiConnector.getPw()'s

    /**
     * TemporaryFolder gives each test a new empty folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Path data;
    private HubStandIn hub;
    private JSInterface bridge;

    @Before
    public void start() throws IOException {
        data = folder.getRoot().toPath();
        // Seeds one home id, two home-data parts that the hub joins in name order, and one rf
        // alarm file.
        Files.writeString(data.resolve("homeid"), "home-7");
        Files.writeString(data.resolve("homedat1"), "temp=21;");
        Files.writeString(data.resolve("homedat2"), "door=closed;");
        Files.writeString(data.resolve("rfAlarm1"), "pir-3");
        // The hub binds the fixed ports 1455, 1456 and 22, so only one can run at a time.
        hub = new HubStandIn(data, PASSWORD);
        bridge = startBridge();
        // The test expects the bridge to take the hub's address from the "host" preference.
        bridge.SavePreferences("host", "127.0.0.1");
    }

    @After
    public void stop() throws IOException {
        // Frees the ports so the next test's hub can bind them.
        hub.close();
    }

    // The javascript: URL that the page was given for the callback, once it is given; meanwhile no pass of
    // the main looper, which is the UI thread, may hold it for a second
    private String callback(String name) throws InterruptedException {
        waitFor(() -> {
            long start = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("UI thread held", System.currentTimeMillis() - start < 1000);
            // The match is a prefix of the callback name plus its opening parenthesis, so a
            // callback with another name that was loaded earlier never satisfies it.
            return shadowOf(bridge.mWebView).getLastLoadedUrl().startsWith("javascript:" + name + "(");
        });
        return shadowOf(bridge.mWebView).getLastLoadedUrl();
    }

    @Test
    public void getsHomeIdHomeDataAndRfAlarmData() throws Exception {
        bridge.GetHomeID();
        assertEquals("javascript:_callbackGetHomeID('home-7')", callback("_callbackGetHomeID"));
        // 9 characters times 100 gives 900, past the 500.
        String more = "light=on;".repeat(100); // beyond one read of 500 characters
        // homedat3 sorts after homedat1 and homedat2, so its text comes last in the joined data.
        Files.writeString(data.resolve("homedat3"), more);
        bridge.GetHomeData();
        assertEquals("javascript:_callbackGetHomeData('temp=21;door=closed;" + more + "')", callback("_callbackGetHomeData"));
        bridge.GetRfAlarmData();
        assertEquals("javascript:_callbackGetRfAlarmData('pir-3')", callback("_callbackGetRfAlarmData"));
    }

    @Test
    public void saveActiveAlarmDataIsStoredOnTheHub() throws Exception {
        bridge.SaveActiveAlarmData("zone1-armed");
        assertEquals("javascript:_callbackSaveActiveAlarmData('zone1-armed')", callback("_callbackSaveActiveAlarmData"));
        // The hub stored the text after "/SaveActiveAlarmData->" in activeAlarm, replacing any
        // earlier value.
        assertEquals("zone1-armed", Files.readString(data.resolve("activeAlarm")));
    }

    @Test
    public void setDefinedThenGetDefinedGivesItBack() throws Exception {
        bridge.SetDefined("12-door");
        assertEquals("javascript:_callbackSetDefined('12-door')", callback("_callbackSetDefined"));
        bridge.GetDefined();
        assertEquals("javascript:_callbackGetDefined('12-door')", callback("_callbackGetDefined"));
    }

    @Test
    public void defineAddsTheModuleAndRefreshesItsInfo() throws Exception {
        bridge.SetDefined("12-door");
        // Waiting here lets SetDefined finish first, so Define appends to "12-door".
        callback("_callbackSetDefined");
        bridge.Define("42", "pir");
        // The last argument is the hub's reply, the text after "/Define:".
        assertEquals("javascript:_callbackRefreshModuleInfo('42','pir','42-pir')", callback("_callbackRefreshModuleInfo"));
        bridge.GetDefined();
        // "12-door" has no trailing newline, so the hub writes one before "42-pir\n". The file
        // "12-door\n42-pir\n" shows in the URL with each newline as a backslash and n.
        assertEquals("javascript:_callbackGetDefined('12-door\\n42-pir\\n')", callback("_callbackGetDefined"));
    }

    @Test
    public void withNoHubTheCallbackGetsOpFailed() throws Exception {
        // Nothing listens on the hub ports any more, so the expected reply is 'OPFAILED' in place
        // of data.
        hub.close();
        bridge.GetHomeID();
        assertEquals("javascript:_callbackGetHomeID('OPFAILED')", callback("_callbackGetHomeID"));
    }

    @Test
    public void resetHomeDataDeletesTheHomeDataOverSsh() throws Exception {
        bridge.ResetHomeData();
        String url = callback("_callbackResetHomeData");
        // Only the start and end are fixed; the SSH output between them is not checked.
        assertTrue(url, url.startsWith("javascript:_callbackResetHomeData('SSHResult:") && url.endsWith("RESETHOMEDATA')"));
        // The test waits instead of checking at once, so it holds whether the deletion lands
        // before or after the callback.
        waitFor(() -> !Files.exists(data.resolve("homedat1")) && !Files.exists(data.resolve("homedat2")));
        // rfAlarm1 must survive, since only home data is deleted.
        assertTrue(Files.exists(data.resolve("rfAlarm1")));
        bridge.GetHomeData();
        // With no homedat files left, the hub's read joins nothing and gives an empty string.
        assertEquals("javascript:_callbackGetHomeData('')", callback("_callbackGetHomeData"));
    }

    @Test
    public void resetAlarmDataDeletesTheAlarmDataOverSsh() throws Exception {
        bridge.ResetAlarmData();
        String url = callback("_callbackResetAlarmData");
        assertTrue(url, url.startsWith("javascript:_callbackResetAlarmData('SSHResult:") && url.endsWith("RESETALARMDATA')"));
        waitFor(() -> !Files.exists(data.resolve("rfAlarm1")));
        // The home data must survive an alarm reset.
        assertTrue(Files.exists(data.resolve("homedat1")));
    }

    @Test
    public void resetDeviceAsksTheHubToReboot() throws Exception {
        bridge.ResetDevice();
        String url = callback("_callbackResetDevice");
        assertTrue(url, url.startsWith("javascript:_callbackResetDevice('SSHResult:") && url.endsWith("RESETDEVICE')"));
        // The hub's "sudo reboot" handler appends to reboot.log.
        waitFor(() -> Files.exists(data.resolve("reboot.log")));
    }

    @Test
    public void aWrongPasswordEndsInSshFailed() throws Exception {
        // The old hub is closed first to free the ports. The new one rejects the bridge's password
        // and is closed by stop, since the field now holds it.
        hub.close();
        hub = new HubStandIn(data, "another-password");
        bridge.ResetDevice();
        assertEquals("javascript:_callbackResetDevice('SSHFAILEDRESETDEVICE')", callback("_callbackResetDevice"));
        // A failed login means the command never ran.
        assertFalse(Files.exists(data.resolve("reboot.log")));
    }
}
