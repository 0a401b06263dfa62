/*
 * Receives SMS Retriever broadcasts and forwards the message body to Dart as an sms call on the
 * channel it was built with, then ends listening through SmsPlugin. Intents with another action,
 * no extras or no Status extra are ignored and leave the receiver registered.
 */
package app.linphone;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import com.google.android.gms.common.api.Status;

import io.flutter.plugin.common.MethodChannel;

public final class SmsReceiver extends BroadcastReceiver {
    /**
     * Supplied by SmsPlugin.startListening; it is the same channel Dart calls into.
     */
    public final MethodChannel methodChannel;

    public SmsReceiver(MethodChannel methodChannel) {
        super();
        this.methodChannel = methodChannel;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "c");
        Intrinsics.checkNotNullParameter(intent, "intent");

        if (!Intrinsics.areEqual(intent.getAction(), "com.google.android.gms.auth.api.phone.SMS_RETRIEVED")) {
            return;
        }
        BaseBundle extras = intent.getExtras();
        if (extras != null) {
            Object obj = extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");
            Status status;
            if (obj instanceof Status) {
                status = (Status) obj;
            } else {
                status = null;
            }
            if (status != null) {
                // The message is forwarded only when the status code is 0. Any other status just
                // ends listening.
                if (status.getStatusCode() == 0) {
                    MethodChannel methodChannel = this.methodChannel;
                    String string = extras.getString("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                    // A missing body is sent as an empty string, so Dart always receives a String.
                    if (string == null) {
                        string = "";
                    }
                    methodChannel.invokeMethod("sms", string);
                }
                // Runs for every status, making the receiver one-shot: the plugin unregisters it
                // and clears its static field.
                SmsPlugin.clearReceiverStatic(SmsPlugin.INSTANCE, context);
            }
        }
    }
}
