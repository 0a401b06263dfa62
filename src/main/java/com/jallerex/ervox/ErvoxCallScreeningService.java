/*
 * Screens each call through CallBlockPlugin. An incoming call with a block reason is rejected
 * without a notification but kept in the call log, and it is recorded afterward; every other call
 * is allowed.
 */
package com.jallerex.ervox;

import app.linphone.CallBlockPlugin;

import kotlin.jvm.internal.Intrinsics;

import android.net.Uri;
import android.os.Build;
import android.telecom.Call;
import android.telecom.CallScreeningService;

public final class ErvoxCallScreeningService extends CallScreeningService {

    @Override // android.telecom.CallScreeningService
    public void onScreenCall(Call.Details details) {
        Intrinsics.checkNotNullParameter(details, "details");
        // Só chamadas recebidas passam pela checagem de bloqueio.
        boolean recebida = Build.VERSION.SDK_INT < 29 || details.getCallDirection() == Call.Details.DIRECTION_INCOMING;
        Uri handle = details.getHandle();
        // For a tel: handle the scheme-specific part is the bare number. A null handle yields a
        // null number, which is still passed to blockReason.
        String numero = handle != null ? handle.getSchemeSpecificPart() : null;
        String motivo = null;
        if (recebida) {
            // If blockReason throws, motivo stays null and the call is allowed.
            try {
                motivo = CallBlockPlugin.INSTANCE.blockReason(this, numero);
            } catch (Exception ignored) {
            }
        }

        CallScreeningService.CallResponse.Builder resp = new CallScreeningService.CallResponse.Builder();
        // An untouched builder allows the call.
        if (motivo != null) {
            resp.setDisallowCall(true)
                    .setRejectCall(true)
                    .setSkipCallLog(false)
                    .setSkipNotification(true);
        }
        // The response is sent before addBlocked runs, so recording the block does not delay the
        // answer to the telephony system.
        respondToCall(details, resp.build());

        if (motivo != null) {
            CallBlockPlugin.INSTANCE.addBlocked(this, numero, motivo);
        }
    }
}
