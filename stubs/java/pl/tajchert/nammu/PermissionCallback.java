// Stand-in for Nammu's pl.tajchert.nammu.PermissionCallback (not served).
package pl.tajchert.nammu;

public interface PermissionCallback {
    void permissionGranted();

    void permissionRefused();
}
