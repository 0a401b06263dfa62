/*
 * Keeps the FirebaseMessaging instance given to its constructor in a final field.
 */
package com.google.firebase.messaging;

public final class v implements f4.a_2.a_3 {
  public final FirebaseMessaging a;

  public v(FirebaseMessaging firebaseMessaging) {
    this.a = firebaseMessaging;
  }
}
