/*
 * Passes the listener's event sink to LinphoneEngine when listening starts and clears it to null
 * on cancel.
 */
package app.alerts;

import app.linphone.LinphoneEngine;

import y5.c_2;

public final class LinphoneEventHandler implements c_2.d_2 {
    @Override
    public void onListen(Object arguments, c_2.b_2 eventSink) {
        LinphoneEngine.INSTANCE.setEventSink(eventSink);
    }

    @Override
    public void onCancel(Object arguments) {
        LinphoneEngine.INSTANCE.setEventSink(null);
    }
}
