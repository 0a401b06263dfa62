/*
 * Holds a fixed set of two host names, exposed both as a static field and through an instance
 * getter.
 */
package app.alerts;

import kotlin.collections.SetsKt;

import java.util.Set;

public final class AllowedHosts {
    public static final AllowedHosts INSTANCE = new AllowedHosts();
    public static final Set allowedHosts = SetsKt.setOf("meu.vendor.example", "painel.vendor.example");

    public final Set getAllowedHosts() {
        return allowedHosts;
    }
}
