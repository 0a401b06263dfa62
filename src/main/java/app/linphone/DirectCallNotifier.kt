package app.linphone

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import calls.CallEventListener
import com.jallerex.ervox.DirectCallActionReceiver
import com.jallerex.ervox.MainActivity
import org.linphone.core.Call
import java.util.concurrent.ConcurrentHashMap

/**
 * Notificacao da chamada 1:1 recebida, marcada com o id da chamada, com a acao Recusar
 * (DIRECT_CALL_DECLINE). Os estados seguintes da chamada tiram a notificacao.
 */
object DirectCallNotifier : CallEventListener {
    private const val CHANNEL = "ervox_messages_v4"
    private const val NOTIF_ID = 8812

    private var appContext: Context? = null
    private val calls = ConcurrentHashMap<String, Call>()

    /** Passa a receber os estados de chamada do LinphoneEngine. */
    fun install(ctx: Context) {
        appContext = ctx.applicationContext
        LinphoneEngine.callEventListener = this
    }

    override fun onCallState(call: Call, state: Call.State, message: String) {
        val ctx = appContext ?: return
        val callId = call.callLog.callId
        if (state != Call.State.IncomingReceived) {
            calls.remove(callId)
            cancelCallNotification(ctx, callId)
            return
        }
        calls[callId] = call
        val caller = call.remoteAddress.displayName ?: call.remoteAddress.username ?: ""
        val decline = Intent(ctx, DirectCallActionReceiver::class.java)
            .setAction("com.jallerex.ervox.DIRECT_CALL_DECLINE")
            .putExtra("call_id", callId)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val open = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        @Suppress("DEPRECATION")
        val notification = NotificationBuilderFactory.builderFor(ctx, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Chamada de $caller")
            .setContentText(call.remoteAddress.username ?: "")
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(ctx, NOTIF_ID, open, flags))
            .addAction(R.mipmap.ic_launcher, "Recusar", PendingIntent.getBroadcast(ctx, callId.hashCode(), decline, flags))
            .build()
        manager(ctx).notify(callId, NOTIF_ID, notification)
    }

    fun cancelCallNotification(ctx: Context, callId: String) {
        manager(ctx).cancel(callId, NOTIF_ID)
    }

    /** "reject" recusa a chamada pelo motor SIP. */
    fun postCallAction(ctx: Context, action: String, callId: String) {
        val call = calls[callId] ?: return
        if (action == "reject") Handler(Looper.getMainLooper()).post { call.terminate() }
    }

    fun hasActiveCallNotification(ctx: Context): Boolean =
        manager(ctx).activeNotifications.any { it.id == NOTIF_ID }

    private fun manager(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
