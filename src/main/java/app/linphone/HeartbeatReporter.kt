package app.linphone

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Relato de vida ao portal (GET heartbeat), numa thread propria; falhas sao ignoradas. */
object HeartbeatReporter {
    fun sendHeartbeatAsync(src: String, msg: String) {
        Thread {
            try {
                val url = URL(
                    "https://portal.example/api/v1/debug/heartbeat?src=${URLEncoder.encode(src, "UTF-8")}" +
                        "&msg=${URLEncoder.encode(msg, "UTF-8")}"
                )
                (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 3000; readTimeout = 3000; responseCode; disconnect()
                }
            } catch (_: Exception) {}
        }.start()
    }
}
