/*
 * Checks the Wi-Fi channel's conexao and escanear replies against shadowed managers. addNetwork
 * registers a connected network whose transport is set through its capabilities, and conexao
 * reports a connection only for a Wi-Fi transport. The replies carry SSID, IPv4 address, prefix,
 * frequency and channel, and escanear lists scan results marked with the connected BSSID.
 */
package app.linphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.jallerex.ervox.Dart;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiPluginTest {
    private final Dart dart = new Dart();
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = app.getSystemService(WifiManager.class);
    private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    private final WifiInfo info = ShadowWifiInfo.newInstance();

    /**
     * Casts the reply value to a map, so a reply that is not a map fails here with a
     * ClassCastException.
     */
    private Map<?, ?> call(String method, Object args) {
        return (Map<?, ?>) dart.call("ervox/wifi", method, args).value;
    }

    /**
     * NetworkInfo always says TYPE_WIFI; only the transport in the capabilities differs between
     * calls.
     */
    private void addNetwork(int id, int transport, LinkProperties lp) {
        Network net = ShadowNetwork.newInstance(id);
        shadowOf(cm).addNetwork(net, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(net, caps);
        shadowOf(cm).setLinkProperties(net, lp);
    }

    @Test
    public void conexaoOffOnWithoutWifiNetworkAndConnected() {
        wifi.setWifiEnabled(false);
        // With Wi-Fi off, the reply holds only wifi=false.
        assertEquals(Map.of("wifi", false), call("conexao", null));
        wifi.setWifiEnabled(true);
        shadowOf(cm).clearAllNetworks();
        addNetwork(1, NetworkCapabilities.TRANSPORT_CELLULAR, null);
        // A cellular-only network gives conectado=false even though its NetworkInfo type is Wi-Fi,
        // so the transport capability decides.
        assertEquals(Map.of("wifi", true, "conectado", false), call("conexao", null));

        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress("fe80::1/64"));
        lp.addLinkAddress(new LinkAddress("192.168.0.23/24"));
        addNetwork(2, NetworkCapabilities.TRANSPORT_WIFI, lp);
        // The quotes around the SSID are stripped in the reply.
        shadowOf(info).setSSID("\"Escritorio\"");
        shadowOf(wifi).setConnectionInfo(info);
        // 2.4 GHz, its channel 14, 5 GHz and 6 GHz bands, and a frequency in none of them
        int[][] freqToCanal = {{2437, 6}, {2484, 14}, {5180, 36}, {5955, 1}, {4900, -1}};
        for (int[] fc : freqToCanal) {
            shadowOf(info).setFrequency(fc[0]);
            Map<?, ?> status = call("conexao", null);
            assertEquals(true, status.get("conectado"));
            assertEquals("Escritorio", status.get("ssid"));
            assertEquals("192.168.0.23", status.get("ip"));
            assertEquals(24, status.get("prefixo"));
            assertEquals(fc[0], status.get("frequencia"));
            assertEquals(fc[1] < 0 ? null : fc[1], status.get("canal"));
        }
    }

    @Test
    public void escanearWithResultsWithoutPermissionAndWifiOff() {
        // The host gives no scan results to an app without permission.
        assertEquals(Map.of("wifi", true, "permissao", false, "redes", List.of()), call("escanear", null));

        ScanResult connected = ShadowScanResult.newInstance("Escritorio", "AA:BB:CC:00:00:01", "[WPA2-PSK-CCMP]", -48, 5180);
        // An 80 MHz channel centred on 5210 is reported as largura 80 and centro 5210. The second
        // network has neither set and comes out as largura 20 with centro equal to its 2437
        // frequency.
        connected.channelWidth = ScanResult.CHANNEL_WIDTH_80MHZ;
        connected.centerFreq0 = 5210;
        ScanResult other = ShadowScanResult.newInstance("Vizinho", "aa:bb:cc:00:00:02", "[ESS]", -81, 2437);
        shadowOf(wifi).setScanResults(List.of(connected, other));
        shadowOf(wifi).setStartScanSucceeds(true);
        // The lower-case BSSID still matches the upper-case scan entry, so conectada is found
        // without regard to case.
        shadowOf(info).setBSSID("aa:bb:cc:00:00:01");
        shadowOf(wifi).setConnectionInfo(info);
        Map<?, ?> scan = call("escanear", null);
        assertEquals(true, scan.get("permissao"));
        // nova is true when a fresh scan was started. With buscar=false no scan is requested and
        // nova is false.
        assertEquals(true, scan.get("nova"));
        assertEquals(List.of(
                Map.of("ssid", "Escritorio", "bssid", "AA:BB:CC:00:00:01", "freq", 5180, "centro", 5210, "largura", 80,
                        "nivel", -48, "seguranca", "[WPA2-PSK-CCMP]", "conectada", true),
                Map.of("ssid", "Vizinho", "bssid", "aa:bb:cc:00:00:02", "freq", 2437, "centro", 2437, "largura", 20,
                        "nivel", -81, "seguranca", "[ESS]", "conectada", false)), scan.get("redes"));
        assertEquals(false, call("escanear", Map.of("buscar", false)).get("nova"));

        wifi.setWifiEnabled(false);
        // With Wi-Fi off the reply has no permissao key and an empty network list.
        assertEquals(Map.of("wifi", false, "redes", List.of()), call("escanear", null));
    }
}
