/*
 * Holds a custom permission name string under Manifest.permission for code to reference.
 */
package com.zennovia.camera;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zennovia.camera.permission.C2D_MESSAGE";
    }
}
