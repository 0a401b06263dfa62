/*
 * Exposes Wi-Fi state to Flutter over the "ervox/wifi" method channel, answering each call with a
 * plain map of strings, numbers and booleans. register installs a handler that sends "conexao" to
 * getConnectionStatus and "escanear" to the scan branch, which builds one entry per network
 * through scanResultToMap and getChannelWidthMhz. Each call reads the system services again from
 * the application context, and nothing is kept between calls.
 */
package app.linphone

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.Inet4Address

/**
 * Leitura do rádio Wi-Fi via method channel.
 *
 * `escanear{buscar?}` (opcionalmente dispara um scan novo via [WifiManager.startScan];
 * se rejeitado, vale o resultado já disponível) →
 * `{wifi, permissao?, nova?, redes:[{ssid,bssid,freq,centro,largura,nivel,seguranca,conectada}]}`.
 *
 * Sem permissão, `scanResults` lança SecurityException → resposta `{permissao:false}`.
 * Canal largura: 1=40,2=80,3/4=160, 5(320)=320, senão 20.
 */
object WifiPlugin {

    /**
     * The Context given here is captured by the handler lambda and used for every later call,
     * always through applicationContext.
     */
    fun register(engine: FlutterEngine, ctx: Context) {
        MethodChannel(engine.dartExecutor.binaryMessenger, "ervox/wifi")
            .setMethodCallHandler { call, result -> onMethodCall(ctx, call, result) }
    }

    private fun onMethodCall(ctx: Context, call: MethodCall, result: MethodChannel.Result) {
        // Each branch replies exactly once, and the early returns in the scan branch stop a second
        // success from being sent for the same call.
        when (call.method) {
            "conexao" -> result.success(getConnectionStatus(ctx))
            "escanear" -> {
                val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                // With Wi-Fi off, the reply has neither "permissao" nor "nova", so the Dart side
                // must treat those keys as absent.
                if (!wifi.isWifiEnabled) {
                    result.success(mapOf("wifi" to false, "redes" to emptyList<Map<String, Any?>>()))
                    return
                }
                // A missing "buscar" argument counts as true, so a plain call asks for a fresh
                // scan, and false only reads the results already held.
                val disparar = call.argument<Boolean>("buscar") ?: true
                val novaBusca = if (disparar) {
                    // Any exception from startScan counts as a rejected scan, so "nova" is false
                    // but the current results are still sent.
                    try { @Suppress("DEPRECATION") wifi.startScan() } catch (_: Exception) { false }
                } else false
                // The BSSID of the current connection marks the matching entry as connected. If
                // reading it fails, it stays null and no entry is marked.
                val conectadaBssid = try {
                    @Suppress("DEPRECATION") wifi.connectionInfo?.bssid
                } catch (_: Exception) { null }
                // A null list is reported as missing permission, whether it comes from the caught
                // SecurityException or from the call itself.
                val resultados = try {
                    @Suppress("DEPRECATION") wifi.scanResults
                } catch (_: SecurityException) {
                    null
                }
                if (resultados == null) {
                    result.success(mapOf("wifi" to true, "permissao" to false, "redes" to emptyList<Map<String, Any?>>()))
                    return
                }
                result.success(mapOf(
                    "wifi" to true,
                    "permissao" to true,
                    "nova" to novaBusca,
                    "redes" to resultados.map { scanResultToMap(it, conectadaBssid) },
                ))
            }
            else -> result.notImplemented()
        }
    }

    /**
     * A null SSID or capabilities becomes "". centro falls back to the primary frequency when
     * centerFreq0 is 0, so a network at 2437 with centerFreq0 0 reports centro 2437. BSSIDs are
     * compared without regard to case, so "AA:BB…" matches "aa:bb…".
     */
    private fun scanResultToMap(s: ScanResult, conectadaBssid: String?): Map<String, Any?> {
        val ssid = s.SSID ?: ""
        val centro = if (s.centerFreq0 > 0) s.centerFreq0 else s.frequency
        val conectada = conectadaBssid != null && conectadaBssid.equals(s.BSSID, ignoreCase = true)
        return mapOf(
            "ssid" to ssid,
            "bssid" to s.BSSID,
            "freq" to s.frequency,
            "centro" to centro,
            "largura" to getChannelWidthMhz(s),
            "nivel" to s.level,
            "seguranca" to (s.capabilities ?: ""),
            "conectada" to conectada,
        )
    }

    private fun getChannelWidthMhz(s: ScanResult): Int = when (s.channelWidth) {
        ScanResult.CHANNEL_WIDTH_40MHZ -> 40
        ScanResult.CHANNEL_WIDTH_80MHZ -> 80
        ScanResult.CHANNEL_WIDTH_160MHZ, ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ -> 160
        ScanResult.CHANNEL_WIDTH_320MHZ -> 320
        else -> 20
    }

    /**
     * Diagnóstico da conexão Wi-Fi atual. Lê a rede WIFI ativa via ConnectivityManager,
     * endereço/gateway/DNS via LinkProperties e SSID/BSSID via WifiInfo
     * (`<unknown ssid>` e o BSSID `02:00:00:00:00:00` viram null).
     */
    private fun getConnectionStatus(ctx: Context): Map<String, Any?> {
        val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // When Wi-Fi is off, the check returns before any network is queried, and the reply holds
        // only "wifi".
        if (!wifi.isWifiEnabled) return mapOf("wifi" to false)

        // The first network in allNetworks with Wi-Fi transport is taken. If there are several,
        // their order decides, and finding none reports conectado false.
        val rede = cm.allNetworks.firstOrNull { n ->
            cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
        if (rede == null) return mapOf("wifi" to true, "conectado" to false)

        val lp = cm.getLinkProperties(rede)
        @Suppress("DEPRECATION")
        val info = try { wifi.connectionInfo } catch (_: Exception) { null }

        // Only the first IPv4 address and an IPv4 default route's gateway are used, so an
        // IPv6-only link gives null ip, prefixo and gateway.
        val ipv4 = lp?.linkAddresses?.firstOrNull { it.address is Inet4Address }
        val gw = lp?.routes?.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }
            ?.gateway?.hostAddress
        // Without connection info the frequency is 0, which matches no range below and leaves
        // canal null.
        val freq = @Suppress("DEPRECATION") info?.frequency ?: 0
        // For example, 2437 gives (2437-2407)/5 = 6, 5180 gives 36 and 5955 gives 1. 2484 is
        // special-cased to channel 14, and 5935 to the 6 GHz channel 2.
        val canal = when (freq) {
            in 2412..2484 -> if (freq == 2484) 14 else (freq - 2407) / 5
            in 5000..5900 -> (freq - 5000) / 5
            in 5925..7125 -> if (freq == 5935) 2 else (freq - 5950) / 5
            else -> null
        }
        // The SSID arrives wrapped in double quotes. They are stripped first so that the
        // placeholder comparison and the value sent are unquoted.
        val ssid = @Suppress("DEPRECATION") info?.ssid?.trim('"')?.let {
            if (it == "<unknown ssid>") null else it
        }
        val bssid = @Suppress("DEPRECATION") info?.bssid?.let {
            if (it == "02:00:00:00:00:00") null else it
        }
        // wifiStandard is read only on API 30 and above. Older devices and unlisted values give
        // padrao null.
        val padrao = if (Build.VERSION.SDK_INT >= 30) {
            when (@Suppress("DEPRECATION") info?.wifiStandard) {
                ScanResult.WIFI_STANDARD_LEGACY -> "802.11a/b/g"
                ScanResult.WIFI_STANDARD_11N -> "Wi-Fi 4 (802.11n)"
                ScanResult.WIFI_STANDARD_11AC -> "Wi-Fi 5 (802.11ac)"
                ScanResult.WIFI_STANDARD_11AX -> "Wi-Fi 6 (802.11ax)"
                ScanResult.WIFI_STANDARD_11AD -> "WiGig (802.11ad)"
                ScanResult.WIFI_STANDARD_11BE -> "Wi-Fi 7 (802.11be)"
                else -> null
            }
        } else null

        // link_rx and link_tx are null below API 29. DNS entries containing ':' are dropped, which
        // keeps only IPv4-style addresses.
        return mapOf(
            "wifi" to true,
            "conectado" to true,
            "ssid" to ssid,
            "bssid" to bssid,
            "rssi" to @Suppress("DEPRECATION") info?.rssi,
            "frequencia" to freq,
            "canal" to canal,
            "link" to @Suppress("DEPRECATION") info?.linkSpeed,
            "link_rx" to if (Build.VERSION.SDK_INT >= 29) info?.rxLinkSpeedMbps else null,
            "link_tx" to if (Build.VERSION.SDK_INT >= 29) info?.txLinkSpeedMbps else null,
            "padrao" to padrao,
            "ip" to ipv4?.address?.hostAddress,
            "prefixo" to ipv4?.prefixLength,
            "gateway" to gw,
            "dns" to (lp?.dnsServers?.mapNotNull { it.hostAddress }?.filter { ':' !in it }),
        )
    }
}
