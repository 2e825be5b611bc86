/*
 * Checks and requests Android runtime permissions for storage, camera, contacts and location on
 * behalf of an activity. Each open method checks what is already granted and asks only for what is
 * missing. Each is method returns true below Android 6.0, where permissions are granted at
 * install. Location counts as granted when either fine or coarse access is held. The request codes
 * identify which request a permission result belongs to.
 */
package com.peldetor.olshop;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import java.util.ArrayList;

public class PermissionUtils {

    /**
     * Request codes passed back to the activity's permission-result callback; the combined request
     * in openPermission reuses 101.
     */
    private static final int PERMISSION_REQUEST_STORAGE = 101;
    private static final int PERMISSION_REQUEST_CAMERA = 102;
    private static final int PERMISSION_REQUEST_CONTACTS = 103;
    private static final int PERMISSION_REQUEST_LOCATION = 104;

    /**
     * Only an exact PERMISSION_GRANTED counts, so a denial and an app-op denial both read as
     * false.
     */
    public static boolean checkPermission(Context context, String permission) {
        return PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runtime permissions began with API 23 (M); below it every is-check keeps its true default.
     */
    public static boolean areExplicitPermissionsRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The context must be an Activity, because the request casts it; nothing is requested when all
     * four groups are already granted.
     */
    public static void openPermission(Context context) {
        // One request for all: a second request while the first is pending would be cancelled.
        ArrayList<String> permissions = new ArrayList<>();
        if (!PermissionUtils.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!PermissionUtils.checkPermission(context, android.Manifest.permission.CAMERA)) {
            permissions.add(android.Manifest.permission.CAMERA);
        }
        if (!PermissionUtils.checkPermission(context, Manifest.permission.READ_CONTACTS)) {
            permissions.add(Manifest.permission.READ_CONTACTS);
        }
        // Fine location is requested only when neither fine nor coarse is held, so holding coarse
        // alone is enough.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!permissions.isEmpty()) {
            // The combined request carries the storage request code, 101.
            ActivityCompat.requestPermissions((Activity)context, permissions.toArray(new String[0]), PERMISSION_REQUEST_STORAGE);
        }
    }

    /**
     * Below API 23 all four flags keep their true defaults; above it, one missing group makes the
     * whole result false, e.g. a denied camera gives false even when the rest are granted.
     */
    public static boolean isPermissionGranted(Context context) {
        boolean isWriteExternalGranted = true;
        boolean isCameraPermissionGranted = true;
        boolean isContactPermissionGranted = true;
        boolean isLocationPermissionGranted = true;
        if (PermissionUtils.areExplicitPermissionsRequired()) {
            isWriteExternalGranted = PermissionUtils.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            isCameraPermissionGranted = PermissionUtils.checkPermission(context, Manifest.permission.CAMERA);
            isContactPermissionGranted = PermissionUtils.checkPermission(context, Manifest.permission.READ_CONTACTS);
            // Coarse access alone is enough for this flag to be true.
            isLocationPermissionGranted = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return isWriteExternalGranted && isCameraPermissionGranted && isContactPermissionGranted && isLocationPermissionGranted;
    }

    /**
     * Does nothing once storage write access is granted; otherwise it asks with code 101 and needs
     * an Activity context.
     */
    public static void openPermissionWriteExternal(Context context) {
        if (!PermissionUtils.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE);
        }
    }

    /**
     * True below API 23; otherwise it reflects only the storage write grant.
     */
    public static boolean isPermissionWriteExternal(Context context) {
        boolean isGranted = true;
        if (PermissionUtils.areExplicitPermissionsRequired()) {
            isGranted = PermissionUtils.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return isGranted;
    }

    /**
     * Asks with code 103 only while contacts access is missing; the context must be an Activity.
     */
    public static void openPermissionContact(Context context) {
        if (!PermissionUtils.checkPermission(context, Manifest.permission.READ_CONTACTS)) {
            ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_CONTACTS);
        }
    }

    /**
     * True below API 23; otherwise it reflects only the contacts grant.
     */
    public static boolean isPermissionContact(Context context) {
        boolean isGranted = true;
        if (PermissionUtils.areExplicitPermissionsRequired()) {
            isGranted = PermissionUtils.checkPermission(context, Manifest.permission.READ_CONTACTS);
        }
        return isGranted;
    }

    /**
     * Skips the request when either location level is held; otherwise it asks for fine location
     * with code 104.
     */
    public static void openPermissionLocation(Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
        }
    }

    /**
     * True when either fine or coarse location is held, and always true below API 23.
     */
    public static boolean isPermissionLocation(Context context) {
        boolean isGranted = true;
        if (PermissionUtils.areExplicitPermissionsRequired()) {
            isGranted = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return isGranted;
    }

    /**
     * Asks with code 102 only while camera access is missing; like the others it casts the context
     * to Activity.
     */
    public static void openPermissionCamera(Context context) {
        if (!PermissionUtils.checkPermission(context, android.Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions((Activity)context, new String[]{android.Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        }
    }

    /**
     * True below API 23; otherwise it reflects only the camera grant.
     */
    public static boolean isPermissionCamera(Context context) {
        boolean isGranted = true;
        if (PermissionUtils.areExplicitPermissionsRequired()) {
            isGranted = PermissionUtils.checkPermission(context, android.Manifest.permission.CAMERA);
        }
        return isGranted;
    }

}
