/*
 * Holds one permission name as a string constant for code to reference.
 */
package it.telvelia.promox.customer;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.google.android.gcm.demo.app.permission.C2D_MESSAGE";
    }
}
