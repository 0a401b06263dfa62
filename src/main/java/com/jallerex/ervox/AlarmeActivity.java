/*
 * Shows a full-screen alarm over the lock screen, and stops and releases the shared alarm sound
 * when it closes. Callers start it through Companion.trigger, which packs the message, silent
 * mode, persistence and the phone and extension strings into intent extras. Two static volatile
 * fields are shared between the screen and the companion: alarmPlayer holds the sound and
 * activeInstance holds the visible screen. Any code can close the alarm by calling stopAlarm or
 * dismiss, and the screen also calls stopAlarm after three minutes unless it is persistent. The
 * back button is ignored, so the screen closes only through these paths or the system.
 */
package com.jallerex.ervox;

import app.linphone.RamalNotificationUi;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AlarmeActivity extends Activity {
    /**
     * This player is shared across threads. Nothing in this class creates it; onDestroy and
     * dismiss stop it, release it and set it back to null.
     */
    public static volatile MediaPlayer alarmPlayer;
    /**
     * Set in onCreate and cleared in onDestroy or dismiss, so dismiss can finish whichever screen
     * is currently showing.
     */
    public static volatile AlarmeActivity activeInstance;
    public static final Companion companion = new Companion();
    /** Runs this screen's timeout; onDestroy clears it, so it cannot close a later alarm. */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static final AlarmeActivity getActiveInstance() {
        return activeInstance;
    }

    public static final MediaPlayer getAlarmPlayer() {
        return alarmPlayer;
    }

    public static final void setActiveInstance(AlarmeActivity activity) {
        activeInstance = activity;
    }

    public static final void setAlarmPlayer(MediaPlayer player) {
        alarmPlayer = player;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first, so a stopAlarm that arrives while the layout is still being built can
        // already find and finish this screen.
        activeInstance = this;

        // Aparece por cima da tela de bloqueio E liga a tela.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        String mensagem = getIntent().getStringExtra("mensagem");
        // If the extra is missing or blank, the fixed lost-phone text is shown instead.
        if (mensagem == null || StringsKt.isBlank(mensagem)) {
            mensagem = "Perdi este celular. Se você encontrou, por favor entre em contato para a devolução. Muito obrigado!";
        }
        // Silent mode gives a dark background instead of red and a lock title instead of a warning
        // sign, and it adds the found-phone contact block.
        boolean silencioso = getIntent().getBooleanExtra("silencioso", false);

        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setGravity(Gravity.CENTER);
        raiz.setBackgroundColor(Color.parseColor(silencioso ? "#0F172A" : "#B91C1C"));
        raiz.setPadding(48, 48, 48, 48);

        TextView titulo = new TextView(this);
        titulo.setText(silencioso ? "🔒 ERVOX" : "⚠ ERVOX"); // 🔒 (U+1F512)
        titulo.setTextColor(Color.WHITE);
        titulo.setTextSize(34);
        titulo.setGravity(Gravity.CENTER);
        raiz.addView(titulo);

        TextView corpo = new TextView(this);
        corpo.setText(mensagem);
        corpo.setTextColor(Color.WHITE);
        corpo.setTextSize(22);
        corpo.setGravity(Gravity.CENTER);
        corpo.setPadding(0, 40, 0, 0);
        raiz.addView(corpo);

        if (silencioso) {
            // The fone and ramal extras may be null when trigger was called without them.
            RamalNotificationUi.INSTANCE.showFoundPhoneMessage(
                    this,
                    raiz,
                    getIntent().getStringExtra("fone"),
                    getIntent().getStringExtra("ramal"));
        }

        // All children, including any the found-phone helper adds, are placed in raiz before it
        // becomes the content view.
        setContentView(raiz);

        // A non-persistent alarm closes itself after 3 * 60 * 1000 = 180000 ms, which is three
        // minutes.
        if (!getIntent().getBooleanExtra("persistente", false)) {
            handler
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AlarmeActivity.stopAlarm();
                        }
                    }, 3 * 60 * 1000L);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback and message on this handler, including the
        // three-minute timeout.
        handler.removeCallbacksAndMessages(null);
        // The field is cleared only if it still points to this screen. onNewIntent starts a
        // replacement whose onCreate may run before this onDestroy, and clearing it then would
        // lose the new screen.
        if (activeInstance == this) {
            activeInstance = null;
        }
        try {
            // The field is re-read before each call because another thread may have cleared it.
            // MediaPlayer throws IllegalStateException when stopped in the wrong state, hence the
            // catch; the player is released all the same.
            MediaPlayer player = alarmPlayer;
            if (player != null) {
                player.stop();
            }
        } catch (Exception ignored) {
        }
        try {
            MediaPlayer player2 = alarmPlayer;
            if (player2 != null) {
                player2.release();
            }
        } catch (Exception ignored) {
        }
        // Cleared even when stop or release threw, so no later call touches a released player.
        alarmPlayer = null;
    }

    /**
     * A new alarm while this screen is on top (SINGLE_TOP) arrives here. This screen closes and a
     * new one opens with the new message, mode and timeout.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Finishing first and then starting the same intent again runs onCreate from scratch, so
        // the new extras rebuild the layout.
        finish();
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Botão voltar não fecha o alarme.
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * Fills in defaults from the bit mask i: bit 4 sets silencioso to false, 8 sets
         * persistente to false, 16 sets fone to null and 32 sets ramal to null. ctx and mensagem
         * have no default. Example: with i = 12, both booleans become false while fone and ramal
         * pass through unchanged.
         */
        public static /* synthetic */ void triggerDefaults(
                Companion companion,
                Context ctx,
                String mensagem,
                boolean silencioso,
                boolean persistente,
                String fone,
                String ramal,
                int i,
                Object obj) {
            if ((i & 4) != 0) {
                silencioso = false;
            }
            if ((i & 8) != 0) {
                persistente = false;
            }
            if ((i & 16) != 0) {
                fone = null;
            }
            if ((i & 32) != 0) {
                ramal = null;
            }
            companion.trigger(ctx, mensagem, silencioso, persistente, fone, ramal);
        }

        public final void trigger(
                Context ctx,
                String mensagem,
                boolean silencioso,
                boolean persistente,
                String fone,
                String ramal) {
            Intrinsics.checkNotNullParameter(ctx, "ctx");
            Intrinsics.checkNotNullParameter(mensagem, "mensagem");
            Intent i = new Intent(ctx, AlarmeActivity.class);
            // NEW_TASK lets a non-activity context such as a receiver or service start the screen.
            // SINGLE_TOP sends a repeat alarm to onNewIntent of a screen already on top.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("mensagem", mensagem);
            i.putExtra("silencioso", silencioso);
            i.putExtra("persistente", persistente);
            i.putExtra("fone", fone);
            i.putExtra("ramal", ramal);
            // If the start fails, for example when background starts are refused, the failure is
            // only logged and no alarm shows.
            try {
                ctx.startActivity(i);
            } catch (Exception e) {
                Log.w("AlarmeAntifurto", "disparar: " + e);
            }
        }

        /**
         * Stops and releases the sound first, then finishes the active screen. Each step has its
         * own catch, so a failure in one does not skip the rest. Both fields end up null.
         */
        public final void dismiss() {
            try {
                MediaPlayer player = getAlarmPlayer();
                if (player != null) {
                    player.stop();
                }
            } catch (Exception ignored) {
            }
            try {
                MediaPlayer player2 = getAlarmPlayer();
                if (player2 != null) {
                    player2.release();
                }
            } catch (Exception ignored) {
            }
            setAlarmPlayer(null);
            try {
                AlarmeActivity activity = getActiveInstance();
                if (activity != null) {
                    activity.finish();
                }
            } catch (Exception ignored) {
            }
            setActiveInstance(null);
        }
    }

    /**
     * Static entry point that the timeout Runnable in onCreate uses.
     */
    public static final void stopAlarm() {
        companion.dismiss();
    }
}
