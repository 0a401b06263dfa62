package app.linphone

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import app.alerts.ApkInstaller
import app.alerts.UpdateStore

/** Fim do download de uma atualizacao: marca a versao como pronta e tenta instalar. */
object BackgroundUpdater {
    fun notifyIfDownloaded(ctx: Context, downloadId: Long) {
        val code = ctx.getSharedPreferences("ervox_atualizacao", Context.MODE_PRIVATE).getLong("code", 0L)
        // So o download registrado para a atualizacao pendente conta.
        if (downloadId < 0 || UpdateStore.stateFor(ctx, code)["download"] != downloadId) return
        val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val path = dm.query(DownloadManager.Query().setFilterById(downloadId)).use { c ->
            if (!c.moveToFirst()) return
            if (c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) return
            Uri.parse(c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)) ?: return).path ?: return
        }
        UpdateStore.markReady(ctx, path)
        ApkInstaller.tryAutoUpdate(ctx)
    }
}
