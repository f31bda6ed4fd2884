/*
 * Holds the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.melvovio.tcanalytics;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.melvovio.Creativa3213.permission.C2D_MESSAGE";
    }
}
