/*
 * Serves a page's file input in the WebView. It stores the new callback in the static
 * BrowserActivity.filePathCallback and starts a chooser for any openable file. A camera capture is
 * offered as an extra initial intent. The camera writes to a temp file in the cache directory, and
 * that file's content URI is kept in BrowserActivity.cameraPhotoUri. The result handler can then
 * send that URI when the camera returns no data.
 */
package app.events;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import alberen.thadassa.BrowserActivity;

import java.io.File;
import java.io.IOException;

/**
 * File upload: a page's file input opens a chooser (camera, or pick a file) with request code 1;
 * BrowserActivity.onActivityResult hands the result to the page.
 */
public class ChromeClient extends WebChromeClient {
    public Activity activity;

    public ChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {
        // An earlier callback that was never answered gets null before it is replaced.
        if (BrowserActivity.filePathCallback != null) {
            BrowserActivity.filePathCallback.onReceiveValue(null);
        }
        BrowserActivity.filePathCallback = filePathCallback;

        Intent contentSelection = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelection.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelection.setType("*/*");
        Intent chooser = Intent.createChooser(contentSelection, "בחר קובץ");

        // Cleared first so a failed temp file leaves no stale photo URI; on IOException the
        // chooser still opens, only without the camera option.
        BrowserActivity.cameraPhotoUri = null;
        try {
            File photo = File.createTempFile("upload", ".jpg", activity.getCacheDir());
            Uri photoUri = FileProvider.getUriForFile(activity, "alberen.thadassa.fileprovider", photo);
            BrowserActivity.cameraPhotoUri = photoUri.toString();
            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            takePicture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePicture});
        } catch (IOException e) {
            Log.e("ChromeClient", "camera file", e);
        }

        activity.startActivityForResult(chooser, 1);
        return true;
    }
}
