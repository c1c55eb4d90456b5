/*
 * Holds the custom C2D_MESSAGE permission name as a constant for code to use.
 */
package com.jaldemex.mycamview;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.jaldemex.mycamview.permission.C2D_MESSAGE";
    }
}
