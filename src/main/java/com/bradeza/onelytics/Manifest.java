/*
 * Exposes one custom permission name as a constant inside a nested permission class.
 */
package com.bradeza.onelytics;

public final class Manifest {
    public static final class permission {
        //Custom permission for GCM
        public static final String C2D_MESSAGE = "com.bradeza.onelytics.permission.C2D_MESSAGE";
    }
}
