/* Stand-in for an outlined call of flutter_local_notifications that has nothing left to do. */
package com.dexterous.flutterlocalnotifications;

public final class z_2 {
    public static void a() {
    }
}
