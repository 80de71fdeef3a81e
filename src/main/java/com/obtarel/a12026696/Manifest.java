/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package com.obtarel.a12026696;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.obtarel.a12026696.permission.C2D_MESSAGE";
    }
}
