/*
 * Drives the Wi-Fi setup screen through three cases: a plug set up successfully that then appears
 * in the device search, input checks and a restart after the screen leaves and returns, and a
 * countdown with no device answering. phoneOnWifi fakes the phone's Wi-Fi connection, scan list
 * and connectivity state through Robolectric shadows, and openWifiSetup walks from the list's add
 * button through the chooser to WIFISetupActivity. status and setupButton read the progress label
 * and the main button. Status and toast texts are compared verbatim, so they depend on the English
 * resources.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

import static com.zenvonia.ICRAIG_PLUG.DeviceAddTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Wi-Fi smart setup of a new plug (WIFISetupActivity with WIFI_Elain). */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest {
    @After
    public void tearDown() {
        AppHost.cleanUp();
    }

    /** The phone's part: its Wi-Fi connection (none when ssid is null) and the networks it sees. */
    static void phoneOnWifi(String ssid, String... seen) {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // With ssid null the WifiInfo keeps no SSID, so the phone reports no joined network.
        WifiInfo wi = ShadowWifiInfo.newInstance();
        if (ssid != null)
            shadowOf(wi).setSSID(ssid);
        shadowOf(wm).setConnectionInfo(wi);
        // Each seen name becomes a WPA2 scan result, kept in the given order; the spinner
        // positions in the tests follow this order.
        List<ScanResult> l = new ArrayList<>();
        for (String s : seen) {
            ScanResult r = new ScanResult();
            r.SSID = s;
            r.capabilities = "[WPA2-PSK-CCMP][ESS]";
            l.add(r);
        }
        shadowOf(wm).setScanResults(l);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The same flag drives both the detailed state and the state of the Wi-Fi NetworkInfo:
        // CONNECTED with an ssid, DISCONNECTED without.
        boolean on = ssid != null;
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** The list's + button, then "set up device Wi-Fi" on the chooser. */
    static WIFISetupActivity openWifiSetup() {
        CamListActivity.getInstance().findViewById(R.id.btnAdd).performClick();
        // startNext returns the activity started next, here the add-device chooser.
        Activity sel = AppHost.startNext();
        sel.findViewById(R.id.btnSetupCamWIFI).performClick();
        // The chooser must finish itself once Wi-Fi setup is picked.
        assertTrue(sel.isFinishing());
        return (WIFISetupActivity) AppHost.startNext();
    }

    static String status(Activity a) {
        // The progress label, read with DeviceAddTest's text helper.
        return text(a, R.id.lbShowProg);
    }

    static Button setupButton(Activity a) {
        return a.findViewById(R.id.btnSetupCamWIFI);
    }

    @Test
    public void smartSetupOfANewPlugEndsInTheSearchWhereItAppears() {
        // PL2P00009 carries an extra "setup" field and is the UID later looked for in the search.
        AppHost.prepare("PL2P00001/1234/4,PL2P00009/1234/4/setup");
        AppHost.startMain();
        phoneOnWifi("HomeNet", "Neighbour", "HomeNet");
        WIFISetupActivity wifi = openWifiSetup();
        Spinner ssid = wifi.findViewById(R.id.selSSID);
        // The connected network is preselected even though it is listed second.
        assertEquals("HomeNet", ssid.getSelectedItem());
        ((EditText) wifi.findViewById(R.id.edPwd)).setText("secret123");
        setupButton(wifi).performClick();
        // The countdown starts at 180 s, with the progress bar shown and the button disabled while
        // it runs.
        assertEquals("Configuring Wi-Fi, please wait... 180 s", status(wifi));
        assertEquals(View.VISIBLE, wifi.findViewById(R.id.prgBar).getVisibility());
        assertFalse(setupButton(wifi).isEnabled());

        // Waits up to 10 s for the device to take the settings.
        assertTrue(AppHost.waitFor(() -> status(wifi).equals(
                "Wi-Fi settings received, waiting for the device to connect..."), 10000));
        // the 40 one-second ticks the screen waits for the plug to join, run at once
        for (int s = 0; s < 40; s++)
            wifi.ProcessOnTimer();
        // After the 40 ticks the screen reports success and relabels the button "Add device",
        // enabled.
        assertEquals("Wi-Fi setup succeeded", status(wifi));
        assertEquals("Add device", setupButton(wifi).getText().toString());
        assertTrue(setupButton(wifi).isEnabled());

        // Tapping it again finishes the setup screen and opens the device search.
        setupButton(wifi).performClick();
        assertTrue(wifi.isFinishing());
        CamSehActivity seh = (CamSehActivity) AppHost.startNext();
        ListView lst = seh.findViewById(R.id.lstFun);
        // find gives the row index or a negative value; the new plug has up to 15 s to appear.
        assertTrue(AppHost.waitFor(() -> DeviceFindTest.find(lst, "PL2P00009") >= 0, 15000));
        int i = DeviceFindTest.find(lst, "PL2P00009");
        assertEquals("New device", text(lst.getAdapter().getView(i, null, lst), R.id.lbItemStatus));
        // After close, the screen's task must have stopped.
        AppHost.close(wifi);
        assertTrue(AppHost.stopped(wifi.task));
    }

    @Test
    public void startRefusesShortPasswordsAndTheDeviceHotspot() {
        AppHost.prepare("PL2P00009/1234/4/setup");
        AppHost.startMain();
        // No Wi-Fi: the button starts disabled and the status asks for a connection.
        phoneOnWifi(null);
        WIFISetupActivity wifi = openWifiSetup();
        assertFalse(setupButton(wifi).isEnabled());
        assertEquals("Please connect the phone to Wi-Fi first", status(wifi));

        // the user joins a network and comes back: the screen offers its networks
        phoneOnWifi("HomeNet", "HomeNet", "PL2P00009");
        // Pausing and resuming the last started activity lets the screen read the new network
        // state.
        AppHost.s_acts.get(AppHost.s_acts.size() - 1).pause().resume();
        Spinner ssid = wifi.findViewById(R.id.selSSID);
        assertEquals("HomeNet", ssid.getSelectedItem());
        assertTrue(setupButton(wifi).isEnabled());

        EditText pwd = wifi.findViewById(R.id.edPwd);
        // One and seven characters are both refused; "secret123" has 9 and passes.
        for (String p : new String[] {"a", "1234567"}) {
            pwd.setText(p);
            setupButton(wifi).performClick();
            assertEquals("Wi-Fi password must be at least 8 characters", ShadowToast.getTextOfLatestToast());
        }
        pwd.setText("secret123");
        ((EditText) wifi.findViewById(R.id.edUID)).setText("PL2P00009");
        setupButton(wifi).performClick();
        assertEquals("Please connect the phone to the device hotspot first", ShadowToast.getTextOfLatestToast());
        // Position 1 is the PL2P00009 hotspot (scan order HomeNet, PL2P00009), refused as the
        // target; the button stays enabled and the progress bar hidden, so nothing started.
        ssid.setSelection(1);
        setupButton(wifi).performClick();
        assertEquals("Invalid network: choose your router, not the device hotspot", ShadowToast.getTextOfLatestToast());
        assertTrue(setupButton(wifi).isEnabled());
        assertEquals(View.INVISIBLE, wifi.findViewById(R.id.prgBar).getVisibility());

        // the device hears; the user leaves and comes back while it joins: the setup starts over
        ((EditText) wifi.findViewById(R.id.edUID)).setText("");
        // UID cleared and HomeNet chosen again, so the start goes through.
        ssid.setSelection(0);
        setupButton(wifi).performClick();
        assertTrue(AppHost.waitFor(() -> status(wifi).equals(
                "Wi-Fi settings received, waiting for the device to connect..."), 10000));
        // A full pause, stop, restart, resume while the plug joins; after the 40 ticks the button
        // shows the start text again instead of "Add device".
        AppHost.s_acts.get(AppHost.s_acts.size() - 1).pause().stop().restart().resume();
        for (int s = 0; s < 40; s++)
            wifi.ProcessOnTimer();
        assertEquals(wifi.getString(R.string.str_StartsetupWIFI), setupButton(wifi).getText().toString());
    }

    @Test
    public void openNetworkStartsAndTheCountdownRunsWhileNoDeviceHears() {
        // Only a plug that is not in setup mode is prepared, so no device answers.
        AppHost.prepare("PL2P00001/1234/4");
        AppHost.startMain();
        phoneOnWifi("HomeNet", "HomeNet");
        WIFISetupActivity wifi = openWifiSetup();
        // No password is typed on an open network, and the start goes through.
        setupButton(wifi).performClick();
        // Two seconds in, the countdown reads 178 s and the progress bar stands at 2.
        assertTrue(AppHost.waitFor(() -> status(wifi).equals("Configuring Wi-Fi, please wait... 178 s"), 10000));
        assertEquals(2, ((ProgressBar) wifi.findViewById(R.id.prgBar)).getProgress());
        assertFalse(setupButton(wifi).isEnabled());
    }
}
