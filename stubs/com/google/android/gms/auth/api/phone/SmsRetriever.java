/* Stand-in for Play services' SmsRetriever: getClient gives the SMS Retriever client. */
package com.google.android.gms.auth.api.phone;

import android.content.Context;

public final class SmsRetriever {
    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient();
    }
}
