/*
 * Detects stalls of the main thread and reports crashes. A daemon thread posts beat() to the main
 * looper, sleeps 5 s, then checks how old the last beat is. Past 10 s it sends one report with the
 * main thread's top frames, and when beats resume it sends one "voltou" report. install() also
 * chains an uncaught-exception handler that sends a short crash line before passing the exception
 * to the prior handler.
 */
package app.alerts

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.linphone.HeartbeatReporter as DebugPinger

/**
 * Vigia de trava. Roda numa thread daemon propria,
 * NAO na propria thread travada. Dispara na borda (travou/voltou) +
 * relato de crash com stack legivel. A trava vai via DebugPinger com src=falha.
 */
object ThreadWatchdog {
    @Volatile private var lastHeartbeat = SystemClock.elapsedRealtime()
    /**
     * Edge flag: a long stall is reported once, not on every 5 s pass.
     */
    @Volatile private var hung = false // ja reportou travado e ainda nao voltou
    @Volatile private var installed = false

    fun beat() { lastHeartbeat = SystemClock.elapsedRealtime() }

    /** Instala o handler global de crash e sobe o vigia. */
    fun install() {
        // Keeps a repeat call from wrapping the handler twice or starting a second watchdog.
        if (installed) return
        installed = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val frames = e.stackTrace.take(3).joinToString(" < ")
                report("fechou ${e.javaClass.simpleName}: ${(e.message ?: "").take(120)} em $frames thread=${t.name}")
            } catch (_: Throwable) {}
            // Runs even if reporting threw, so the normal crash handling still follows.
            previous?.uncaughtException(t, e)
        }
        startWatchdogThread()
    }

    private fun startWatchdogThread() {
        val main = Handler(Looper.getMainLooper())
        val t = Thread({
            while (true) {
                try {
                    // Posta beat na thread principal
                    main.post { beat() }
                    val sentAt = SystemClock.elapsedRealtime()
                    Thread.sleep(5000)
                    val woke = SystemClock.elapsedRealtime()
                    // Se o sleep demorou demais, reseta o relogio
                    // em vez de culpar a thread.
                    if (woke - sentAt > 8000) { beat(); continue }
                    // Example: the main thread blocks right after a beat at t=0; the check near
                    // t=10.5 s sees age 10 500 ms, over 10 000, and reports "travou 10s".
                    val age = SystemClock.elapsedRealtime() - lastHeartbeat
                    if (age > 10_000 && !hung) {
                        hung = true
                        // Reads the main thread's stack from this thread, so the frames show where
                        // the main thread is stuck.
                        val st = Looper.getMainLooper().thread.stackTrace
                        val frames = st.take(6).joinToString(" < ")
                        DebugPinger.sendHeartbeatAsync("falha", "travou ${age / 1000}s em $frames")
                    } else if (age <= 10_000 && hung) {
                        hung = false
                        DebugPinger.sendHeartbeatAsync("falha", "voltou")
                    }
                } catch (_: InterruptedException) {
                    // Interruption is the only exit; any other Throwable is swallowed so the loop
                    // keeps running.
                    return@Thread
                } catch (_: Throwable) {}
            }
        }, "ervox-vigia-trava")
        t.isDaemon = true
        t.priority = Thread.MIN_PRIORITY
        t.start()
    }

    /** Envia src=falha em thread propria e espera no maximo 2,5s. */
    private fun report(msg: String) {
        // Network calls on the main thread throw NetworkOnMainThreadException, so the request runs
        // on its own thread.
        val worker = Thread {
            try {
                val er = SystemClock.elapsedRealtime()
                val q = java.net.URLEncoder.encode("$msg er=${er}ms", "UTF-8")
                val url = java.net.URL("https://telemetry.example/api/v1/debug/heartbeat?src=falha&msg=$q")
                val conn = (url.openConnection() as java.net.HttpURLConnection).apply {
                    connectTimeout = 2000
                    readTimeout = 2000
                }
                // Reading responseCode sends the request and waits for the reply; the body is
                // never read.
                conn.responseCode
                conn.disconnect()
            } catch (_: Throwable) {}
        }
        worker.start()
        // Holds the crashing thread at most 2.5 s before the previous handler runs.
        try { worker.join(2500) } catch (_: Throwable) {}
    }
}
