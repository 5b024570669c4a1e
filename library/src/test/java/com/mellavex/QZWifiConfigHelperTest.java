/*
 * Tests QZWifiConfigHelper.setConfiguration against Robolectric's WifiManager. Before each test
 * the scan list is set to one PSK network named Office. configure submits a password and a static
 * IPv4 setup, then pumps the main looper until the asynchronous result arrives. The tests check
 * the saved PSK network, the EAP password, a network missing from the scan, and an invalid address
 * that is refused at once.
 */
package com.mellavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class QZWifiConfigHelperTest {

    private final Application mContext = RuntimeEnvironment.getApplication();
    private final WifiManager mWifiManager = mContext.getSystemService(WifiManager.class);

    @Before
    public void scanFindsOffice() {
        scanFinds("Office", "[WPA2-PSK-CCMP][ESS]");
    }

    /**
     * Replaces the whole scan list with this one result, so a later call drops Office.
     */
    private void scanFinds(String ssid, String capabilities) {
        ScanResult found = new ScanResult();
        found.SSID = ssid;
        found.BSSID = "02:00:00:00:00:01";
        found.capabilities = capabilities;
        shadowOf(mWifiManager).setScanResults(List.of(found));
    }

    private boolean configure(String ssid) throws InterruptedException {
        LinkedBlockingQueue<Boolean> results = new LinkedBlockingQueue<>();
        // A true return only means the request was accepted. Whether the network was saved comes
        // later through the callback.
        assertTrue(new QZWifiConfigHelper(mContext).setConfiguration(ssid, "secret123", "192.168.1.20",
                "24", "192.168.1.1", "192.168.1.1", null, results::add));
        // Waits up to 500 rounds of looper work and 10 ms sleeps for the callback.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If no result arrived in time, remove throws NoSuchElementException and the test fails.
        return results.remove();
    }

    @Test
    public void networkInTheScanIsConfigured() throws Exception {
        assertTrue(configure("Office"));
        WifiConfiguration saved = mWifiManager.getConfiguredNetworks().get(0);
        // SSID and pre-shared key are stored in quoted form, as Android WifiConfiguration expects
        // for text values.
        assertEquals("\"Office\"", saved.SSID);
        assertEquals("\"secret123\"", saved.preSharedKey);
        // WPA_PSK is chosen because the scanned capabilities contain PSK.
        assertTrue(saved.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
    }

    @Test
    public void enterprisePasswordIsKeptAsGiven() throws Exception {
        scanFinds("Campus", "[WPA2-EAP-CCMP][ESS]");
        assertTrue(configure("Campus"));
        // Unlike the pre-shared key, the enterprise password is kept without quotes.
        assertEquals("secret123", mWifiManager.getConfiguredNetworks().get(0).enterpriseConfig.getPassword());
    }

    @Test
    public void networkMissingFromTheScanGivesFalse() throws Exception {
        // Lobby is not in the scan, so the callback reports false and nothing is saved.
        assertFalse(configure("Lobby"));
        assertTrue(mWifiManager.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void badIpIsRefusedAtOnce() {
        // 300 is outside the 0 to 255 range of an IPv4 octet, so the call itself returns false and
        // the callback is never needed.
        assertFalse(new QZWifiConfigHelper(mContext).setConfiguration("Office", "secret123", "192.168.1.300",
                "24", "192.168.1.1", "192.168.1.1", null, isSet -> { }));
    }
}
