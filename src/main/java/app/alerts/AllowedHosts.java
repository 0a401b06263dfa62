/*
 * Holds a fixed set of two host names, exposed both as a static field and through an instance
 * getter.
 */
package app.alerts;

import Q5.I_2;

import java.util.Set;

public final class AllowedHosts {
    public static final AllowedHosts INSTANCE = new AllowedHosts();
    public static final Set allowedHosts = I_2.f(new String[]{"meu.vendor.example", "painel.vendor.example"});

    public final Set getAllowedHosts() {
        return allowedHosts;
    }
}
