/*
 * Stand-in for Play services' SMS Retriever client (obfuscated name): a(ctx) gives the client and
 * o() starts the retriever. There is no Google service here: the start always succeeds, and the
 * SMS itself arrives from the host as the SMS_RETRIEVED broadcast.
 */
package d3;

import android.content.Context;

import K3.l_2;

public final class a_2 {
    public static a_2 a(Context context) {
        return new a_2();
    }

    public l_2 o() {
        return new l_2(null);
    }
}
