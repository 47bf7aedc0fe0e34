package com.ibm.android.sametime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import app.device.BitmapUtils;
import app.device.FileUtils;
import com.ibm.android.sametime.R;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A received image opens in the preview as the chat view opens it, saves, and shares through the chooser. */
@RunWith(RobolectricTestRunner.class)
public class ImagePreviewTest {

  @Test
  public void receivedImageOpensSavesAndShares() throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    host.Sessions.awaitStarted();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with its storage in
    Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    red.eraseColor(Color.RED);
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    red.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
    // stored as SametimeProxy stores an image from the server: <img src="p_<ms>.jpg.enc"/>
    String html = BitmapUtils.saveEncodedImage(Base64.getEncoder().encodeToString(jpeg.toByteArray()));
    String src = html.substring(html.indexOf('"') + 1, html.lastIndexOf('"'));

    // ChatContentAdapter.onClick's intent for a tapped image span
    Intent view = new Intent(ctx, ImagePreview.class).putExtra("IMAGE_URI", src).setAction(Intent.ACTION_VIEW);
    ImagePreview activity = Robolectric.buildActivity(ImagePreview.class, view).setup().get();
    assertNotNull(((ImageView) activity.findViewById(R.id.preview_id)).getDrawable());

    activity.findViewById(R.id.imagepreview_save_button).performClick();
    String toast = ShadowToast.getTextOfLatestToast();
    File saved = new File(toast.substring(toast.indexOf('/')));
    try {
      assertEquals(ctx.getString(R.string.IMAGE_PREVIEW_IMAGE_SAVED_TO, saved.getPath()), toast);
      assertEquals(8, BitmapFactory.decodeFile(saved.getPath()).getWidth());
    } finally {
      // saveImage writes under the relative sdcard/DCIM/100ANDRO (the working directory here): take away what it made
      for (File f = saved; f != null && f.getPath().contains("sdcard"); f = f.getParentFile()) {
        f.delete();
      }
    }

    activity.findViewById(R.id.imagepreview_share_button).performClick();
    ShadowActivity shadow = shadowOf(activity);
    Intent chooser = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content://com.ibm.android.sametime.integration.cp.fileprovider/cache/cache/"
        + FileUtils.stripEncSuffix(src), uri.toString());
    File shared = FileUtils.getCacheFile(FileUtils.stripEncSuffix(src));
    assertEquals(jpeg.size(), shared.length()); // the plain copy behind the uri is the image received, no more
    // the plain copy made for sharing goes once the chooser returns
    shadow.receiveResult(chooser, Activity.RESULT_OK, null);
    assertFalse(shared.exists());
    assertTrue(FileUtils.getCacheFile(src).exists());
  }
}
