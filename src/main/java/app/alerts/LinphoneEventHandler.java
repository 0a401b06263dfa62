/*
 * Passes the listener's event sink to LinphoneEngine when listening starts and clears it to null
 * on cancel.
 */
package app.alerts;

import app.linphone.LinphoneEngine;

import io.flutter.plugin.common.EventChannel;

public final class LinphoneEventHandler implements EventChannel.StreamHandler {
    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        LinphoneEngine.INSTANCE.setEventSink(eventSink);
    }

    @Override
    public void onCancel(Object arguments) {
        LinphoneEngine.INSTANCE.setEventSink(null);
    }
}
