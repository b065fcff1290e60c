/*
 * Exposes the C2D_MESSAGE permission name, which uses the shared com.synetia.mc prefix.
 */
package com.synetia.meetcrunch;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.synetia.mc.permission.C2D_MESSAGE";
    }
}
