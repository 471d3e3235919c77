// Stand-in for Nammu (pl.tajchert.nammu.Nammu, not served): runtime permission checks and requests on Android's own
// permission API. A request's callback is answered when the activity forwards onRequestPermissionsResult.
package pl.tajchert.nammu;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

public final class Nammu {

    private static final SparseArray<PermissionCallback> pendingRequests = new SparseArray<>();
    private static int nextRequestCode = 1000;

    private Nammu() {
    }

    /** Nothing to set up: every check here is given its activity. */
    public static void init(Context context) {
    }

    public static boolean hasPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void askForPermission(Activity activity, String permission, PermissionCallback callback) {
        askForPermission(activity, new String[] {permission}, callback);
    }

    /** Answers at once when every permission is already granted; otherwise asks the user. */
    public static void askForPermission(Activity activity, String[] permissions, PermissionCallback callback) {
        boolean granted = true;
        for (String permission : permissions) {
            granted &= hasPermission(activity, permission);
        }
        if (granted) {
            callback.permissionGranted();
            return;
        }
        int requestCode = nextRequestCode++;
        pendingRequests.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /** Granted only when every asked permission was granted; results of other requests are ignored. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = pendingRequests.get(requestCode);
        if (callback == null) {
            return;
        }
        pendingRequests.remove(requestCode);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.permissionGranted();
        } else {
            callback.permissionRefused();
        }
    }
}
