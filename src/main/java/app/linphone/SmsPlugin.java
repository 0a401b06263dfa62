/*
 * Bridges the Play services SMS Retriever API to Flutter over a method channel. Dart calls go
 * through handleMethodCall: one returns the app signature hash that the retriever looks for in
 * incoming messages, one starts listening and one stops. Starting registers an SmsReceiver held in
 * the static receiver field, then starts the retriever and answers true or false depending on
 * whether it started. The message itself arrives later, when the receiver invokes sms on the same
 * channel and then clears itself through clearReceiverStatic.
 */
package app.linphone;

import kotlin.Unit;

import kotlin.collections.ArraysKt;

import app.callbacks.Callback1;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class SmsPlugin {
    public static final SmsPlugin INSTANCE = new SmsPlugin();
    /**
     * At most one receiver is registered at a time: startListening clears any earlier one first,
     * and stopListening unregisters it and nulls this field.
     */
    public static BroadcastReceiver receiver;

    /**
     * Lets SmsReceiver end listening through the shared instance once a retriever result arrives.
     */
    public static final void clearReceiverStatic(SmsPlugin plugin, Context context) {
        plugin.stopListening(context);
    }

    public final void onAttachedToEngine(FlutterEngine engine, Activity activity) {
        Intrinsics.checkNotNullParameter(engine, "engine");
        Intrinsics.checkNotNullParameter(activity, "activity");
        // The handler captures this channel so that received messages can be sent back to Dart
        // over it.
        final MethodChannel methodChannel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "ervox/sms");

        methodChannel.setMethodCallHandler((methodCall, result) -> handleMethodCall(activity, methodChannel, methodCall, result));
    }

    /**
     * Reply contract: hash answers with the hash or null, ouvir answers later from the retriever
     * task, parar answers true, and anything else is notImplemented.
     */
    public static final void handleMethodCall(Activity activity, MethodChannel methodChannel, MethodCall methodCall, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(methodCall, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String method = methodCall.method;
        if (method != null) {
            // The hash code only narrows the choice; equals confirms it, since different strings
            // can share a hash code.
            int hashCode = method.hashCode();
            if (hashCode != 3195150) {
                if (hashCode != 106113145) {
                    if (hashCode == 106436754 && method.equals("parar")) {
                        INSTANCE.stopListening(activity);
                        result.success(true);
                        return;
                    }
                } else if (method.equals("ouvir")) {
                    INSTANCE.startListening(activity, methodChannel, result);
                    return;
                }
            } else if (method.equals("hash")) {
                result.success(INSTANCE.getAppSignatureHash(activity));
                return;
            }
        }
        result.notImplemented();
    }

    // Base64 of the first 9 bytes of SHA-256("<package> <signature>"), cut to 11 characters
    public final String getAppSignatureHash(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Signature[] signers;

            // API 28 and above read signers from SigningInfo, while older versions use the
            // deprecated signatures field; only the first signer is used.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = packageInfo.signingInfo;
                if (signingInfo == null) {
                    signers = null;
                } else {
                    signers = signingInfo.getApkContentsSigners();
                }
            } else {
                signers = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (signers != null) {
                Signature signature = ArraysKt.firstOrNull(signers);
                if (signature != null) {
                    String charsString = signature.toCharsString();
                    if (charsString != null) {
                        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                        // The input is the package name, one space, then the signature's hex
                        // character form.
                        String s = context.getPackageName() + " " + charsString;
                        Charset charset = StandardCharsets.UTF_8;
                        Intrinsics.checkNotNullExpressionValue(charset, "UTF_8");
                        byte[] bytes = s.getBytes(charset);
                        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                        sha256.update(bytes);
                        byte[] digest = sha256.digest();
                        Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
                        // Nine bytes are 72 bits, which Base64 encodes as exactly 12 characters
                        // without padding; the substring keeps the first 11.
                        byte[] prefix = ArraysKt.copyOfRange(digest, 0, 9);

                        String encoded = Base64.encodeToString(prefix, Base64.NO_PADDING | Base64.NO_WRAP);
                        Intrinsics.checkNotNullExpressionValue(encoded, "encodeToString(...)");
                        String substring = encoded.substring(0, 11);
                        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                        return substring;
                    }
                }
            }
            // Any missing piece, such as having no signer, ends here and is caught below, so
            // callers get null instead of an exception.
            throw new IllegalStateException("sem assinatura");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replies to result once: true when the retriever starts, or false after unregistering when it
     * fails. The earlier registration is cleared first so that repeated calls don't stack
     * receivers.
     */
    public final void startListening(Context context, final MethodChannel methodChannel, final MethodChannel.Result result) {
        stopListening(context);
        SmsReceiver smsReceiver = new SmsReceiver(methodChannel);
        receiver = smsReceiver;
        // Registered on the application context because stopListening unregisters on that
        // same context. The permission argument limits which senders can deliver this broadcast.
        ContextCompat.registerReceiver(context.getApplicationContext(), smsReceiver, new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED"), "com.google.android.gms.auth.api.phone.permission.SEND", null, ContextCompat.RECEIVER_EXPORTED);
        Task<Void> task = SmsRetriever.getClient(context).startSmsRetriever();

        // On success, forwardResult passes the task's Void result to this wrapper, which calls
        // replySuccess.
        final Callback1 successCallback = obj -> replySuccess(result, (Void) obj);

        task.addOnSuccessListener(obj -> forwardResult(successCallback, obj)).addOnFailureListener(e -> replyFailure(context, result, e));
    }

    /**
     * Can be called with nothing registered. It unregisters on the application context, matching
     * startListening, and clears the field even if unregistering throws.
     */
    public final void stopListening(Context context) {
        BroadcastReceiver broadcastReceiver = receiver;
        if (broadcastReceiver != null) {
            try {
                context.getApplicationContext().unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                // not registered
            }
        }
        receiver = null;
    }

    /**
     * Returns Unit to satisfy the Callback1 result type; the Void value is ignored.
     */
    public static final Unit replySuccess(MethodChannel.Result result, Void unused) {
        result.success(true);

        return Unit.INSTANCE;
    }

    public static final void forwardResult(Callback1 callback1, Object obj) {
        callback1.invoke(obj);
    }

    /**
     * Failure is reported as false rather than as an error, after removing the receiver that no
     * retriever will feed.
     */
    public static final void replyFailure(Context context, MethodChannel.Result result, Exception e) {
        Intrinsics.checkNotNullParameter(e, "it");

        INSTANCE.stopListening(context);
        result.success(false);
    }
}
