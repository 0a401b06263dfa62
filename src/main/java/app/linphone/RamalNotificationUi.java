/*
 * Builds a found-phone prompt on an existing layout: when ramalNumero is not blank, a centered
 * white hint and a full-width green button are appended to the given root. Pressing the button
 * stores ramalNumero in the Flutter app's shared preferences and brings MainActivity forward. The
 * instance methods are reached through the single INSTANCE, while the click handlers are static.
 */
package app.linphone;

import kotlin.Unit;

import app.callbacks.Callback0;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallerex.ervox.AntiTheft;
import com.jallerex.ervox.MainActivity;

public final class RamalNotificationUi {
    public static final RamalNotificationUi INSTANCE = new RamalNotificationUi();

    public final Button createActionButton(final Activity activity, final String text, final Callback0 onClick) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(-1);
        button.setBackgroundColor(Color.parseColor("#16A34A"));
        button.setTextSize(16.0F);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the button spans root's width at its
        // natural height; the margins are in pixels, not dp.
        final ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(24, 10, 24, 0);
        button.setLayoutParams(params);
        // The lambda forwards to the static onButtonClick, which ignores the view and invokes the
        // callback once per click.
        button.setOnClickListener(view -> onButtonClick(onClick, view));
        return button;
    }

    public static final void onButtonClick(final Callback0 onClick, final View view) {
        onClick.invoke();
    }

    public static final Unit openMainWithRamal(final Activity activity, final String ramalNumero) {
        try {
            // Any failure in these steps is swallowed, and Unit.INSTANCE is returned either way.
            AntiTheft.INSTANCE.setDeliveryWindow(activity);
            // Flutter's shared_preferences plugin keeps its Android values in the
            // "FlutterSharedPreferences" file under keys prefixed "flutter.", so the Dart side
            // sees this entry as "ligar_ramal_pendente".
            SharedPreferences prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // apply() writes to disk asynchronously, so the launch below does not wait for the
            // write; the in-memory preferences already hold the value.
            editor.putString("flutter.ligar_ramal_pendente", ramalNumero).apply();
            Intent opcao = new Intent(activity, MainActivity.class);
            // NEW_TASK allows the start from this context, and SINGLE_TOP reuses a MainActivity
            // already on top instead of stacking another copy.
            opcao.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(opcao);
        } catch (final Exception ignored) {
            return Unit.INSTANCE;
        }

        return Unit.INSTANCE;
    }

    public final void showFoundPhoneMessage(final Activity activity, final LinearLayout root, final String ownerName, final String ramalNumero) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(root, "root");
        // A null, empty or whitespace-only ramalNumero adds nothing to root, so no prompt appears
        // without a number to call.
        if (ramalNumero != null && !StringsKt.isBlank(ramalNumero)) {
            TextView hint = new TextView(activity);
            hint.setText("Achou este celular? Fale com o dono para devolver:");
            hint.setTextColor(-1);
            hint.setTextSize(15.0F);
            // Gravity 17 is CENTER, and the 56-pixel top padding separates the prompt from what
            // root already holds.
            hint.setGravity(17);
            hint.setPadding(0, 56, 0, 14);
            root.addView(hint);
            root.addView(this.createActionButton(activity, "📞 Ligar para o dono (ACMEFONE)", () -> openMainWithRamal(activity, ramalNumero)));
        }

    }
}
