// Stand-in for EasyImage (pl.aprilapps.easyphotopicker.EasyImage, not served): opens a chooser between the camera
// and the gallery by intent and hands the picked image back as a file in its temp directory (the app's cache dir,
// "EasyImage"). The camera writes to a file: URI there, so on a real device with targetSdk >= 24 a FileProvider
// would be needed; under Robolectric none is.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class EasyImage {

    public enum ImageSource {
        GALLERY, CAMERA
    }

    private static final int REQ_SOURCE_CHOOSER = 1 << 14;
    private static final String KEY_LAST_PHOTO = "last_photo";

    private EasyImage() {
    }

    private static File tempDir(Context context) {
        File dir = new File(context.getCacheDir(), "EasyImage");
        dir.mkdirs();
        return dir;
    }

    private static File newTempFile(Context context) {
        return new File(tempDir(context), "EasyImage_" + System.currentTimeMillis() + ".jpg");
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("pl.aprilapps.easyphotopicker", Context.MODE_PRIVATE);
    }

    /** The file the camera was told to write to is remembered until the result comes back. */
    public static void openChooser(Activity activity, String chooserTitle, boolean showGallery) {
        File photo = newTempFile(activity);
        preferences(activity).edit().putString(KEY_LAST_PHOTO, photo.getAbsolutePath()).commit();
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        Intent chooser;
        if (showGallery) {
            chooser = Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), chooserTitle);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {camera});
        } else {
            chooser = Intent.createChooser(camera, chooserTitle);
        }
        activity.startActivityForResult(chooser, REQ_SOURCE_CHOOSER);
    }

    /**
     * Only the chooser's result is handled. An answer without data comes from the camera, one with a content URI
     * from the gallery, whose image is copied into the temp directory. Cancelling counts as the camera's.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
            DefaultCallback callbacks) {
        if (requestCode != REQ_SOURCE_CHOOSER) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(ImageSource.CAMERA);
            return;
        }
        if (data == null || data.getData() == null) {
            File photo = lastlyTakenButCanceledPhoto(activity);
            if (photo != null && photo.exists()) {
                callbacks.onImagePicked(photo, ImageSource.CAMERA);
            } else {
                callbacks.onImagePickerError(new IOException("the camera wrote no photo"), ImageSource.CAMERA);
            }
            return;
        }
        File file = newTempFile(activity);
        try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
                OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            callbacks.onImagePickerError(e, ImageSource.GALLERY);
            return;
        }
        callbacks.onImagePicked(file, ImageSource.GALLERY);
    }

    /** The camera file of the last chooser, which is forgotten once asked for. */
    public static File lastlyTakenButCanceledPhoto(Context context) {
        String path = preferences(context).getString(KEY_LAST_PHOTO, null);
        preferences(context).edit().remove(KEY_LAST_PHOTO).commit();
        return path != null ? new File(path) : null;
    }

    /** Deletes the files of the temp directory. */
    public static void clearPublicTemp(Context context) {
        File[] files = tempDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
