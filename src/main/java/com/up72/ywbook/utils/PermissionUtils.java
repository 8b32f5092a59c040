/*
 * Checks that the camera is usable by opening it and releasing it at once.
 */
package com.up72.ywbook.utils;

import android.hardware.Camera;

public class PermissionUtils {

    /**
     * True when the camera can be opened (some systems grant the permission yet keep the camera).
     */
    @SuppressWarnings("deprecation")
    public static boolean isCameraCanUse() {
        try {
            Camera camera = Camera.open();
            // Camera.open returns null when the device has no back-facing camera.
            if (camera == null) {
                return false;
            }
            // Released at once so the real camera user can open it afterwards.
            camera.release();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
