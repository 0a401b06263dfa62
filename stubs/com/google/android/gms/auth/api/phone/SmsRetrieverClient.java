/*
 * Stand-in for Play services' SMS Retriever client. There is no Google service here: the start
 * always succeeds, and the SMS itself arrives from the host as the SMS_RETRIEVED broadcast.
 */
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;

public class SmsRetrieverClient {
    public Task<Void> startSmsRetriever() {
        return new Task<>(null);
    }
}
