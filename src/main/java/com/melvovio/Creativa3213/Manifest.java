/*
 * Declares the package's C2D_MESSAGE permission name as a constant.
 */
package com.melvovio.Creativa3213;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.melvovio.Creativa3213.permission.C2D_MESSAGE";
    }
}
