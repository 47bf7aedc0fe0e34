/*
 * Shows a preview of one image named by the hosting activity's IMAGE_URI extra, with save, share
 * and cancel buttons in an action bar that a tap on the image shows or hides. onActivityCreated
 * finds the views in the activity's layout, and onStart decodes the image into bitmap, or finishes
 * the activity when it was not started with ACTION_VIEW. Save re-encodes that bitmap, and share
 * sends the cached file. For an encrypted cache entry, share first writes a copy under the name
 * without the encrypted suffix, and onActivityResult deletes that copy once the chooser returns.
 */
package app.prefs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ibm.android.sametime.R;

import app.device.BitmapUtils;
import app.device.FileUtils;
import app.audiochat.ui.BaseFragment;
import app.common.AppUtils;
import app.log.AppLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImagePreviewFragment extends BaseFragment implements View.OnClickListener
{
    public LinearLayout actionList;
    public ImageButton saveButton;
    public ImageButton shareButton;
    public ImageView previewImage;
    public Bitmap bitmap;

    /**
     * Stores the id in the argument bundle, which the framework keeps across fragment recreation.
     */
    public static ImagePreviewFragment newInstance(int id) {
        ImagePreviewFragment fragment = new ImagePreviewFragment();
        Bundle args = new Bundle();
        args.putInt("imagepreviewid", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returns false for every message, so none is treated as handled here.
        return false;
    }

    public final void saveImage() {

        // Nothing is saved until onStart has decoded an image.
        if (null == bitmap) {
            return;
        }

        // The millisecond timestamp gives each save a new file name unless two saves fall in the
        // same millisecond.
        String fileName = "STMImage" + System.currentTimeMillis();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 5;

        File path = new File("sdcard/DCIM/100ANDRO");

        if (!path.exists()) {
            // A failure to create the directory is only logged; the write below then throws, and
            // the exception's message becomes the toast.
            if (path.mkdirs() == false){
                AppLogger.fine("Could not create directory: %s", path);
            }
        }

        File file = new File(path, fileName + ".jpg");

        // The success message is built first, and the catch replaces it with the exception text.
        String msg = getString(R.string.IMAGE_PREVIEW_IMAGE_SAVED_TO, file.getAbsolutePath());
        FileOutputStream fileStream = null;
        BufferedOutputStream outStream = null;
        try {
            fileStream = new FileOutputStream(file);
            outStream = new BufferedOutputStream(fileStream);

            final int quality = 50;
            // The decoded bitmap is re-encoded as JPEG at quality 50, not copied byte for byte
            // from its source.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
            outStream.flush();
        } catch (IOException e) {
            AppLogger.fine("saveImage failed: %s", e);
            msg = e.getMessage();
        } finally {
            // Both streams are closed in finally, so a failed write still releases the file.
            FileUtils.closeQuietly(outStream);
            FileUtils.closeQuietly(fileStream);
        }

        showToast(msg, Toast.LENGTH_SHORT);
    }

    public final void shareImage() {

        Activity activity = getActivity();
        if (activity == null)
            return;

        String imageUri = activity.getIntent().getStringExtra("IMAGE_URI");
        File encFile = FileUtils.getCacheFile(imageUri);
        File file = encFile;

        // An encrypted cache entry is copied to the file named without the suffix, and that copy
        // is shared; a plain entry is shared directly.
        if (FileUtils.isEncrypted(imageUri)) {
            imageUri = FileUtils.stripEncSuffix(imageUri);
            file = FileUtils.getCacheFile(imageUri);
            FileUtils.copyFile(encFile, file);
        }

        Intent i = new Intent(android.content.Intent.ACTION_SEND).setType("image/jpeg");
        if (file != null) {
            // The file is passed as a FileProvider content URI under this authority, so the
            // receiving app can read it.
            i.putExtra(Intent.EXTRA_STREAM, AppUtils.getFileUri(activity, "com.ibm.android.sametime.integration.cp.fileprovider", file));
        }
        i = Intent.createChooser(i, getString(R.string.LABEL_SHARE_IMAGE));
        // Request code 4358 ties this launch to the cleanup in onActivityResult.
        startActivityForResult(i, 4358);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.fine("onActivityResult(%d, %d, %s)", requestCode, resultCode, data);

        Activity activity = getActivity();

        // Remove the decrypted copy that was made for sharing
        if (requestCode == 4358 && activity != null) {
            String imageUri = activity.getIntent().getStringExtra("IMAGE_URI");
            // The same copy path is derived from the intent as in shareImage and is deleted
            // whatever resultCode is, so the copy is removed whether or not the share went ahead.
            if (FileUtils.isEncrypted(imageUri)) {
                imageUri = FileUtils.stripEncSuffix(imageUri);
                File file = FileUtils.getCacheFile(imageUri);
                FileUtils.deleteFile(file);
            }
        }
    }

    public final void initActionButtons(Activity activity) {
        AppLogger.fine("initPreviewActionWidget()");

        actionList = (LinearLayout) activity.findViewById(R.id.imagepreview_actionlist);

        saveButton = (ImageButton) activity.findViewById(R.id.imagepreview_save_button);
        saveButton.setOnClickListener(this);

        shareButton = (ImageButton) activity.findViewById(R.id.imagepreview_share_button);
        shareButton.setOnClickListener(this);

        ImageButton cancelButton = (ImageButton) activity.findViewById(R.id.imagepreview_cancel_button);
        cancelButton.setOnClickListener(this);

        // The action bar starts hidden, and the first tap on the image shows it.
        actionList.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        if (activity != null) {
            previewImage = (ImageView)activity.findViewById(R.id.preview_id);
            initActionButtons(activity);
            previewImage.setOnClickListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent intent = activity.getIntent();
        // Only VIEW intents show an image. If decoding fails, the failure is only logged, bitmap
        // stays null, and saveImage then does nothing.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String imageUri = intent.getStringExtra("IMAGE_URI");
            AppLogger.fine("imageUri = %s", imageUri);
            if (imageUri != null) {
                imageUri = Uri.parse(imageUri).toString();
                bitmap = BitmapUtils.loadEncodedBitmap(imageUri);
                if (bitmap != null) {
                    previewImage.setImageBitmap(bitmap);
                } else {
                    AppLogger.fine("Could not decode bitmap from %s!", imageUri);
                }
            }
        } else {
            activity.finish();
        }
    }

    public final void toggleActions() {
        actionList.setVisibility(actionList.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == saveButton) {
            saveImage();
        } else if (v == shareButton) {
            shareImage();
        } else if (v == previewImage) {
            toggleActions();
        } else {  // Cancel Button
            Activity activity = getActivity();
            if (activity != null)
                activity.finish();
        }
    }

}
