/*
 * Holds one permission name string as a constant under a nested permission class.
 */
package com.brilavik.capture;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.brilavik.capture.permission.C2D_MESSAGE";
    }
}
