/*
 * Static helper that builds a MediaRecorder bound to the given Context.
 */
package app.linphone;

import android.content.Context;
import android.media.MediaRecorder;

public abstract class MediaRecorderFactory {
    public static MediaRecorder createMediaRecorder(Context context) {
        return new MediaRecorder(context);
    }
}
