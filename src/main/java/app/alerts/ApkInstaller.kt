/*
 * Installs downloaded updates of this app. tryAutoUpdate runs when the device is idle, the app may
 * self-install and a newer ready APK is recorded. It writes the APK into a PackageInstaller
 * session and commits it with a broadcast PendingIntent. The result returns through
 * handleInstallResult, which logs, opens the system confirmation screen or posts a notification.
 * startWatching schedules attempts after the screen turns off. The installing and sessionDone
 * flags are shared by these paths to block overlapping installs and to pick the system-viewer
 * fallback.
 */
package app.alerts

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import app.linphone.DirectCallNotifier as CallNotifier
import com.jallerex.ervox.InstalacaoReceiver
import java.io.File

/** Instala atualizacoes: via sessao do PackageInstaller quando o app e o
 *  proprio instalador de origem, senao pelo visor do sistema. */
object ApkInstaller {
    private const val CHANNEL = "ervox_atualizacao_v3"
    private const val NOTIF_ID = 8811
    /**
     * Set when a session starts; cleared on failure, after a confirmation is handed off, or on
     * fallback. tryAutoUpdate skips while it is true.
     */
    @Volatile private var installing = false

    /**
     * True only on API 31+, with install permission granted, and when the recorded installer of
     * this package is the package itself; a failed lookup gives false.
     */
    fun canSelfInstall(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < 31) return false
        if (!ctx.packageManager.canRequestPackageInstalls()) return false
        return try { ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName == ctx.packageName } catch (e: Exception) { false }
    }

    // App em primeiro plano: a confirmacao abre direto em vez de virar notificacao
    @Volatile var confirmNow = false

    /** Instala o APK via sessao do PackageInstaller.
     *  silent=true: pede instalacao sem acao do usuario (API 31+).
     *  silent=false: se o resultado nao chegar em 20s, abre o visor do sistema. */
    fun installApk(ctx: Context, apkFile: File, silent: Boolean): Boolean {
        return try {
            val c = ctx.applicationContext
            installing = true
            val packageInstaller = c.packageManager.packageInstaller
            // setAppPackageName limits the session to this app's own package.
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(c.packageName)
            // requireUserAction so existe a partir da API 31
            if (Build.VERSION.SDK_INT >= 31) {
                // With USER_ACTION_NOT_REQUIRED the system may still answer
                // STATUS_PENDING_USER_ACTION, which handleInstallResult handles.
                params.setRequireUserAction(
                    if (silent) PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                    else PackageInstaller.SessionParams.USER_ACTION_UNSPECIFIED
                )
            }
            val sessionId = packageInstaller.createSession(params)
            packageInstaller.openSession(sessionId).use { session ->
                try {
                    session.openWrite("ervox.apk", 0, apkFile.length()).use { out ->
                        apkFile.inputStream().use { it.copyTo(out) }
                        session.fsync(out)
                    }
                } catch (e: Exception) {
                    // A failed copy abandons the session, so no staged data stays behind.
                    session.abandon()
                    throw e
                }
                // The extra tells handleInstallResult whether the install was silent.
                val intent = Intent(c, InstalacaoReceiver::class.java)
                    .setAction("com.jallerex.ervox.INSTALACAO")
                    .putExtra("calado", silent) // sinaliza o receiver se era calado
                // FLAG_MUTABLE lets the system fill in EXTRA_STATUS and EXTRA_INTENT; sessionId as
                // request code keeps one PendingIntent per session.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                val pi = PendingIntent.getBroadcast(c, sessionId, intent, flags)
                // commit returns at once; the outcome arrives later as a broadcast to
                // InstalacaoReceiver.
                session.commit(pi.intentSender)
            }
            // o receiver marca quando o resultado chegar
            sessionDone = false
            // sem resultado em 20s, limpa o guard e abre o visor do sistema
            if (!silent) Handler(Looper.getMainLooper()).postDelayed({ autoInstall(c, apkFile) }, 20000)
            // true means the session was committed, not that the install succeeded.
            true
        } catch (e: Exception) {
            Log.w("Instalador", "instalar: $e")
            installing = false
            false
        }
    }

    /**
     * Set by any result broadcast; autoInstall reads it 20 s after a non-silent commit.
     */
    @Volatile private var sessionDone = false

    private fun showInstallNotification(ctx: Context, confirmIntent: Intent) {
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(NotificationChannel(CHANNEL, "Atualização do app", NotificationManager.IMPORTANCE_DEFAULT))
            }
            // NOTIF_ID is both request code and notification id, so a newer prompt replaces the
            // older one.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val pi = PendingIntent.getActivity(ctx, NOTIF_ID, confirmIntent, flags)
            val notif = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Atualização do ERVOX pronta")
                .setContentText("Toque para instalar.")
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build()
            nm.notify(NOTIF_ID, notif)
        } catch (e: Exception) { Log.w("Instalador", "aviso: $e") }
    }

    /** Caminho sistema (visor). */
    fun promptSystemInstaller(ctx: Context, apkFile: File): Boolean {
        return try {
            // The authority must match a FileProvider that covers the APK's directory; otherwise
            // getUriForFile throws and false is returned.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.atualizacao", apkFile)
            val view = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK allows starting from a non-activity context; the read grant lets the
                // installer open the content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            ctx.startActivity(view)
            true
        } catch (e: Exception) { Log.w("Instalador", "sistema: $e"); false }
    }

    fun autoInstall(ctx: Context, apkFile: File) {
        // If a result already arrived nothing happens; otherwise installing is cleared and the
        // system viewer opens.
        if (!sessionDone) { installing = false; promptSystemInstaller(ctx, apkFile) }
    }

    /** Aparelho ocioso: tela apagada, sem chamada, sem musica e sem notificacao de chamada ativa. */
    fun isIdle(ctx: Context): Boolean {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A lit screen, a call or ringing audio mode, playing music or an active call notification
        // each count as busy.
        return !pm.isInteractive
            && audio.mode == AudioManager.MODE_NORMAL
            && !audio.isMusicActive
            && !CallNotifier.hasActiveCallNotification(ctx)
    }

    fun findReadyUpdate(ctx: Context): File? {
        val sp = ctx.getSharedPreferences("ervox_atualizacao", Context.MODE_PRIVATE)
        // Example: stored code 42 with installed 41 passes; stored 41 or 0 returns null. An
        // unreadable installed version becomes Long.MAX_VALUE, so nothing is offered.
        val code = sp.getLong("code", 0L)
        val installed = try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
        } catch (e: Exception) { Long.MAX_VALUE }
        if (code <= 0 || code <= installed) return null
        val st = UpdateStore.stateFor(ctx, code)
        val path = st["path"] as? String ?: return null
        val f = File(path)
        // Only a record in state "pronto" whose file still exists is returned.
        return if (st["estado"] == "pronto" && f.exists()) f else null
    }

    /** Resultado da sessao de instalacao, entregue pelo InstalacaoReceiver. */
    fun handleInstallResult(ctx: Context, intent: Intent) {
        // Set before reading the status, so even a failure keeps the 20 s fallback from opening
        // the viewer.
        sessionDone = true
        // A missing status counts as STATUS_FAILURE.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val silent = intent.getBooleanExtra("calado", false)
        // Terminal results: failure clears installing and logs the system message; success only
        // logs.
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            if (status != PackageInstaller.STATUS_SUCCESS) {
                installing = false
                Log.w("Instalador", "falhou ($status): ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
                return
            }
            Log.i("Instalador", "atualizado")
            return
        }
        val confirm = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        }
        // Without a confirmation intent there is nothing to show, so the attempt ends.
        if (confirm == null) {
            installing = false
            return
        }
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Opens directly only in the foreground for a non-silent install; otherwise the user gets
        // a tap-to-install notification.
        if (confirmNow && !silent) {
            try {
                ctx.startActivity(confirm)
            } catch (e: Exception) { Log.w("Instalador", "confirmar: $e") }
        } else {
            showInstallNotification(ctx, confirm)
        }
        installing = false
    }

    fun tryAutoUpdate(ctx: Context) {
        val c = ctx.applicationContext
        // Skips while an install runs or while the app is in the foreground.
        if (installing || confirmNow) return
        if (!canSelfInstall(c) || !isIdle(c)) return
        val apk = findReadyUpdate(c) ?: return
        Log.i("Instalador", "atualizando sozinho: ${apk.name}")
        installApk(c, apk, silent = true)
    }

    class ScreenOffReceiver : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // Any screen event cancels a pending attempt and only screen-off schedules one, so
            // turning the screen on stops the cycle.
            mainHandler.removeCallbacks(idleTask)
            if (intent.action == Intent.ACTION_SCREEN_OFF)
                mainHandler.postDelayed(idleTask, 60_000) // 60s apos apagar a tela
        }
    }
    /**
     * Saved by startWatching; IdleUpdateTask does nothing while it is null.
     */
    private var appContext: Context? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private class IdleUpdateTask : Runnable {
        override fun run() {
            val c = appContext ?: return
            tryAutoUpdate(c)
            // Tela ainda apagada e ainda ha atualizacao pronta: tenta de novo
            // em 10min; senao para
            val pm = c.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Example: screen off at t=0 gives a try at 60 s; while the screen stays off and a
            // ready update remains, tries repeat every 10 min.
            if (!pm.isInteractive && findReadyUpdate(c) != null)
                mainHandler.postDelayed(this, 10 * 60 * 1000L)
        }
    }
    private val idleTask = IdleUpdateTask()
    private var registered = false
    fun startWatching(ctx: Context) {
        // Registers once and never unregisters; screen on/off broadcasts reach only receivers
        // registered at runtime.
        if (registered) return; registered = true
        appContext = ctx.applicationContext
        try {
            val f = IntentFilter()
            f.addAction(Intent.ACTION_SCREEN_OFF)
            f.addAction(Intent.ACTION_SCREEN_ON)
            ctx.applicationContext.registerReceiver(ScreenOffReceiver(), f)
        } catch (e: Exception) { Log.w("Instalador", "vigiar: $e") }
    }
}
