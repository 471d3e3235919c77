// Stand-in for EasyImage's pl.aprilapps.easyphotopicker.DefaultCallback (not served): the answers of
// EasyImage.handleActivityResult.
package pl.aprilapps.easyphotopicker;

import java.io.File;

public abstract class DefaultCallback {

    public void onImagePickerError(Exception e, EasyImage.ImageSource source) {
    }

    public abstract void onImagePicked(File imageFile, EasyImage.ImageSource source);

    public void onCanceled(EasyImage.ImageSource source) {
    }
}
