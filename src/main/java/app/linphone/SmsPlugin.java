package app.linphone;

import B5.q_2;

import C5.k_2;

import app.callbacks.Callback1;

import P5.l_2;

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

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import y5.i_2;
import y5.j_2;

/**
 * One shared instance holds the single receiver field, so at most one SMS listener is registered
 * at a time.
 */
public final class SmsPlugin {
    public static final SmsPlugin INSTANCE = new SmsPlugin();
    public static BroadcastReceiver receiver;

    public static final void clearReceiverStatic(SmsPlugin plugin, Context context) {
        plugin.unregisterReceiver2(context);
    }

    /**
     * Every call on the "ervox/sms" channel is routed to handleMethodCall with the activity
     * captured here.
     */
    public final void onAttachedToEngine(io.flutter.embedding.engine.a_2 engine, Activity activity) {
        l_2.e(engine, "engine");
        l_2.e(activity, "activity");
        final j_2 methodChannel = new j_2(engine.k().l(), "ervox/sms");

        methodChannel.e((methodCall, result) -> handleMethodCall(activity, methodChannel, methodCall, result));
    }

    /**
     * Matching on hashCode is always confirmed by equals, so an unrelated name with the same hash
     * falls through to notImplemented. A null method name also ends in notImplemented.
     */
    public static final void handleMethodCall(Activity activity, j_2 methodChannel, i_2 methodCall, j_2.d_2 result) {
        l_2.e(methodCall, "call");
        l_2.e(result, "result");
        String method = methodCall.a;
        if (method != null) {
            int hashCode = method.hashCode();
            if (hashCode != 3195150) {
                if (hashCode != 106113145) {
                    if (hashCode == 106436754 && method.equals("parar")) {
                        INSTANCE.unregisterReceiver2(activity);
                        result.success(true);
                        return;
                    }
                } else if (method.equals("ouvir")) {
                    // No reply here: startListening answers true or false once the listening task
                    // finishes.
                    INSTANCE.startListening(activity, methodChannel, result);
                    return;
                }
            } else if (method.equals("hash")) {
                // This may send null when no signature can be read.
                result.success(INSTANCE.getAppSignatureHash(activity));
                return;
            }
        }
        result.notImplemented();
    }

    // Base64 of the first 9 bytes of SHA-256("<package> <signature>"), cut to 11 characters
    public final String getAppSignatureHash(Context context) {
        try {
            PackageManager packageInfo = context.getPackageManager();
            Signature[] signers;

            // On API 28 and later, signers come from SigningInfo; older releases use the
            // signatures field.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo packageInfo2 = packageInfo.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = packageInfo2.signingInfo;
                if (signingInfo == null) {
                    signers = null;
                } else {
                    signers = signingInfo.getApkContentsSigners();
                }
            } else {
                signers = packageInfo.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (signers != null) {
                // Only the first signer is hashed.
                Signature signature = (Signature) C5.l_2.q(signers);
                if (signature != null) {
                    String charsString = signature.toCharsString();
                    if (charsString != null) {
                        MessageDigest instance = MessageDigest.getInstance("SHA-256");
                        String s = context.getPackageName() + " " + charsString;
                        Charset charset = StandardCharsets.UTF_8;
                        l_2.d(charset, "UTF_8");
                        byte[] bytes = s.getBytes(charset);
                        l_2.d(bytes, "getBytes(...)");
                        instance.update(bytes);
                        byte[] digest = instance.digest();
                        l_2.d(digest, "digest(...)");
                        byte[] prefix = k_2.h(digest, 0, 9);

                        String encodeToString = Base64.encodeToString(prefix, 3);
                        l_2.d(encodeToString, "encodeToString(...)");
                        // 9 bytes are 72 bits, which encode to 12 Base64 characters; keeping 11
                        // drops the last one.
                        String substring = encodeToString.substring(0, 11);
                        l_2.d(substring, "substring(...)");
                        return substring;
                    }
                }
            }
            // This throw and any lookup or digest failure land in the catch below, so the caller
            // gets null.
            throw new IllegalStateException("sem assinatura");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Any earlier receiver is dropped first, so a repeated call never leaves two listeners.
     */
    public final void startListening(Context context, final j_2 methodChannel, final j_2.d_2 result) {
        unregisterReceiver2(context);
        SmsReceiver receiver2 = new SmsReceiver(methodChannel);
        receiver = receiver2;
        // Registered on the application context because unregisterReceiver2 unregisters on that
        // same context. The permission argument limits which senders can deliver this broadcast.
        Y.a_2.m(context.getApplicationContext(), receiver2, new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED"), "com.google.android.gms.auth.api.phone.permission.SEND", null, 2);
        K3.l_2 task = d3.a_2.a(context).o();

        final Callback1 successCallback = obj -> replySuccess(result, (Void) obj);

        // If the task fails, the receiver is removed again and the caller gets false.
        task.f(obj -> forwardResult(successCallback, obj)).d(e -> replyFailure(context, result, e));
    }

    /**
     * Safe to call when nothing is registered. The field is cleared even if unregistering throws.
     */
    public final void unregisterReceiver2(Context context) {
        BroadcastReceiver broadcastReceiver = receiver;
        if (broadcastReceiver != null) {
            try {
                // This throws if the receiver is no longer registered, for example after
                // SmsReceiver already removed itself.
                context.getApplicationContext().unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                // not registered
            }
        }
        receiver = null;
    }

    public static final q_2 replySuccess(j_2.d_2 result, Void unused) {
        result.success(true);

        return q_2.a;
    }

    public static final void forwardResult(Callback1 callback1, Object obj) {
        callback1.invoke(obj);
    }

    public static final void replyFailure(Context context, j_2.d_2 result, Exception e) {
        l_2.e(e, "it");

        INSTANCE.unregisterReceiver2(context);
        result.success(false);
    }
}
