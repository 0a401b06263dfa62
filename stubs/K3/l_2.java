/*
 * Stand-in for Play services' Task (obfuscated name): f adds a success listener, d a failure
 * listener. The stand-in's tasks have succeeded already; their success listeners run on the main
 * thread, as Play services runs them.
 */
package K3;

import android.os.Handler;
import android.os.Looper;

public final class l_2 {
    public interface OnSuccessListener {
        void onSuccess(Object result);
    }

    public interface OnFailureListener {
        void onFailure(Exception e);
    }

    private final Object result;

    public l_2(Object result) {
        this.result = result;
    }

    public l_2 f(OnSuccessListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }

    public l_2 d(OnFailureListener listener) {
        return this;
    }
}
