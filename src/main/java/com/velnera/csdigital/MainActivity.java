/*
 * Hosts one WebView that shows a fixed remote start page and bridges it to other apps. The nested
 * WebViewClientImpl sends phone, mail and message links and any URL containing ".pdf" to outside
 * apps, cancels loads that hit certificate errors, and swaps a failed main-frame load for a
 * bundled error page. The anonymous WebChromeClient set in onCreate answers a page's file input by
 * opening a chooser that offers gallery images plus a camera capture into a cache file;
 * onActivityResult then finishes that request. Two fields carry the request between these calls:
 * mFilePathCallback holds the page's pending callback and mFileUri the camera's target URI, and
 * both are cleared after each result. Each onCreate empties the camera cache folder on a
 * background thread.
 */
package com.velnera.csdigital;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends AppCompatActivity{
    private Uri mCapturedImageURI = null;
    /**
     * Start page loaded in onCreate, and also passed to the error page as its url parameter.
     */
    String gstrURL = "https://maintenance.example/dwms/mobile/v1.5/main.php";
    private WebView htmlWebView = null;
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Content URI the camera writes to. It is reused by later choosers until onActivityResult sets
     * it back to null, so a new file is made only when it is null.
     */
    private Uri mFileUri;
    /**
     * Callback of the file request in progress; it is answered with null or a URI array and then
     * cleared.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Request code shared by startActivityForResult in the chooser and the check in
     * onActivityResult.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    private static final int RESULT_CODE_ICE_CREAM = 2;
    public static String TAG = "MainActivity";
    public static final int REQUEST_CODE_LOLIPOP = 1;

    /**
     * Keeps the owning Activity so links can start intents and the chrome client can reach it for
     * getUriForFile.
     */
    public class WebViewClientImpl extends WebViewClient {
        private Activity activity;
        public WebViewClientImpl(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Always returns true, so the WebView never loads a link by itself: other-app schemes
            // and PDFs are handed off, and every other URL is loaded explicitly. Schemes are
            // matched by prefix.
            if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("sms:")
                    || url.startsWith("smsto:") || url.startsWith("mms:") || url.startsWith("mmsto:")){
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    activity.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No application can handle this scheme
                }
            } else if (url.contains(".pdf")) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), "application/pdf");

                try {
                    view.getContext().startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No application can handle PDFs
                }
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Builds the message from the current page URL and a reason picked by the primary
            // error code; codes outside the four cases show their number.
            StringBuilder sbError = new StringBuilder();
            sbError.append("Certificate error:").append(view.getUrl()).append("\n");
            switch (error.getPrimaryError()) {
                case SslError.SSL_EXPIRED:
                    sbError.append("The certificate has expired.");
                    break;
                case SslError.SSL_IDMISMATCH:
                    sbError.append("The certificate Hostname mismatch.");
                    break;
                case SslError.SSL_NOTYETVALID:
                    sbError.append("The certificate is not yet valid.");
                    break;
                case SslError.SSL_UNTRUSTED:
                    sbError.append("The certificate authority is not trusted.");
                    break;
                default:
                    sbError.append("Un-handle error.[").append(error.getPrimaryError()).append("].");
                    break;
            }
            Toast.makeText(getApplicationContext(), sbError, Toast.LENGTH_LONG).show();
            // Cancelling stops the load instead of going on over the bad certificate; the toast is
            // the user's only sign of why.
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            Log.w("WebChromeClient", "onReceivedError = "+rerr.toString());
            // This callback also reports failed images and scripts; only the page itself is
            // replaced by the error page.
            if (req.isForMainFrame()) {
                // The start URL, not the URL that failed, goes into the query string.
                htmlWebView.loadUrl("file:///android_asset/Error.html?url="+gstrURL);
            }
        }
    }
    
    /**
     * Makes a JPEG temp file under cache/camera_photo to receive camera output. If mkdir fails,
     * createTempFile throws IOException, which the chooser catches. The name is "JPEG_", a
     * yyyyMMdd_HHmmss stamp and "_", then createTempFile's own unique part and ".jpg", so two
     * calls in the same second still get different files.
     */
    private File createImageFile() throws IOException {
        File storeageDir = new File(getCacheDir(), "camera_photo");
        if (!storeageDir.exists()) {
            storeageDir.mkdir();
        }
        @SuppressLint("SimpleDateFormat") String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timestamp + "_";
        File image = File.createTempFile(imageFileName, ".jpg", storeageDir);

        Log.i(TAG, String.format("createImageFile: imageFile path=%s", image.getAbsolutePath()));
        return image;
    }

    private void clearCache() {
        // Runs off the UI thread so onCreate is not held up by file deletion. Only plain files in
        // camera_photo are deleted; subfolders are left alone.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                File cacheDir = new File(getCacheDir(), "camera_photo");
                if (cacheDir.exists()) {
                    for (File photoFile : cacheDir.listFiles()) {
                        if (!photoFile.isDirectory()) {
                            Log.i(TAG, String.format("clear cache : delete %s", photoFile.getName()));
                            photoFile.delete();
                        }
                    }
                }
            }
        });
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        htmlWebView = findViewById(R.id.webview);
        WebSettings webSettings = htmlWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDisplayZoomControls(true);
        webSettings.setDatabaseEnabled(true);
        // Together with the next setting, lets script and target links ask for new windows, which
        // reach onCreateWindow below rather than loading in place.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // Replaces the WebView's default user agent with this fixed string for every request.
        webSettings.setUserAgentString("Android Mozilla/5.0 AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        // Final so the anonymous chrome client can read its activity field.
        final WebViewClientImpl webViewClient = new WebViewClientImpl(this);
        htmlWebView.setWebViewClient(webViewClient);
        htmlWebView.loadUrl(gstrURL);
        
        WebChromeClient wvcc = new WebChromeClient(){
            // Logs the link under the touch, then always opens one fixed external page with
            // ACTION_VIEW. It returns false, so no new WebView window is made and resultMsg is
            // never sent. A failure such as no browser being installed is only logged.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {

                try {
                    WebView.HitTestResult result = view.getHitTestResult();
                    String data = result.getExtra();
                    Log.i("WebChromeClient", "onCreateWindow: data="+data);

                    // New windows always open the fixed home page in an external app
                    Context context = view.getContext();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example"));
                    context.startActivity(browserIntent);


                } catch (Exception e) {
                    Log.e("WebChromeClient", "onCreateWindow: Exception :" + e.getMessage());
                }

                return false;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                Log.d(TAG, "onShowFileChooser called");

                // A request still pending from an earlier chooser is answered with null before the
                // new one takes its place.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }

                mFilePathCallback = filePathCallback;
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT is added only when some camera app resolves. Either way the camera
                // intent is still offered in the chooser.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        if (mFileUri == null) {
                            photoFile = createImageFile();
                            mFileUri = MyFileProvider.getUriForFile(webViewClient.activity, "com.velnera.csdigital.fileprovider", photoFile);
                        }
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mFileUri);
                    } catch (IOException exception) {
                        Toast.makeText(getApplicationContext(), "Unable to create Image File", Toast.LENGTH_LONG).show();
                    }
                }

                // Gallery side of the chooser: any openable image. fileChooserParams is not
                // consulted.
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                Intent[] intentArray = new Intent[]{takePictureIntent};


                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
                Log.i(TAG, "onShowFileChooser -> starting ActivityForResult passed");

                return true;
            }
        };

        htmlWebView.setWebChromeClient(wvcc);

        clearCache();
    }

    /**
     * Not an override of any Activity method. The chooser the page actually gets comes from the
     * chrome client set in onCreate.
     */
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first. At its start, the default handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && htmlWebView.canGoBack()) {
            htmlWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only logs the bundle size. onCreate ignores savedInstanceState and always reloads the
        // start URL.
        super.onSaveInstanceState(outState);
        Log.d(TAG, String.format("onSAveInstanceState : outStateSize: %d", outState.size()));

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, String.format("onRestoreInstanceState: bundle size = %d", savedInstanceState.size()));
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult start");
        // Only our request code with a pending callback is handled here; anything else goes to
        // super.
        if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
            Uri[] results = null;

            // A cancelled or failed result leaves results null, so the page gets null and no file.
            if (resultCode == Activity.RESULT_OK) {
                // Null data, or data without a URI, means the camera wrote to mFileUri through
                // EXTRA_OUTPUT. That file is downscaled and rewritten in place as JPEG quality 95
                // before upload.
                if (data == null || data.getDataString() == null) {
                    Log.d(TAG, "onActivityResult: data is null");
                    // With no mFileUri there is nothing to return, so results stays null.
                    if (mFileUri != null) {
                        try {
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mFileUri);
                            if (bitmap != null) {
                                Bitmap resizeBitmap = resizeResolution(bitmap);
                                // Overwrites the camera file at the same URI with the downscaled
                                // image.
                                OutputStream os = getContentResolver().openOutputStream(mFileUri);
                                resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
                                os.close();
                            }
                            // Set even when the bitmap could not be decoded, in which case the
                            // original file is sent. If an exception is thrown, results stays
                            // null.
                            results = new Uri[]{mFileUri};
                        } catch (Exception e) {
                            Log.e(TAG, String.format("onActivityResult Exception : %s", e.getMessage()));
                        }
                    }
                } else {
                    Log.d(TAG, "onActivityResult: data is not null");
                    String dataString = data.getDataString();
                    Log.i(TAG, String.format("dataString=%s", dataString));
                    // Gallery pick: the returned URI is passed on unchanged.
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }

            if (results != null) {
                Log.d(TAG, String.format("filePath called, results size = %d", results.length));
            } else {
                Log.e(TAG, "result is null , unable to proceed");
            }

            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;
            }
            // Cleared so the next chooser creates a fresh camera file.
            mFileUri = null;
        } else {
            Log.d(TAG, "onActivityResult : no owned request -> pass to super");
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fits the image into 640x480, or 480x640 when height is at least width. It divides both sides
     * by the larger of the two side ratios, which keeps the aspect ratio. For example, 4000x3000
     * gives ratio 6.25 and 640x480, while 1000x500 gives ratio max(1.5625, 1.04) and 640x320 after
     * truncation. A smaller image has a ratio below 1 and is scaled up, so 320x240 becomes
     * 640x480.
     */
    Bitmap resizeResolution(Bitmap bitmap) {
        int orgWidth = bitmap.getWidth();
        int orgHeight = bitmap.getHeight();
        int targetWidth = 640;
        int targetHeight = 480;
        if (orgWidth <= orgHeight) {
            targetHeight = targetWidth;
            targetWidth = 480;
        }
        Log.d(TAG, String.format("\nresizeResolution: org(%d, %d) -> (%d, %d) = estimated",orgWidth, orgHeight, targetWidth, targetHeight));

        float ratio = (float) orgWidth / (float) targetWidth;
        ratio = Math.max(ratio, (float) orgHeight / (float) targetHeight);

        int actualWidth = (int) (orgWidth / ratio);
        int actualHeight = (int) (orgHeight / ratio);

        // filter=false picks the nearest pixel rather than blending neighbours when scaling.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, actualWidth, actualHeight, false);
        Log.d(TAG, String.format("resizeResolution: scale = %.2f%% org(%d, %d) -> target(%d, %d)", (float) (100.0 / ratio), orgWidth, orgHeight, actualWidth, actualHeight));

        return scaledBitmap;
    }
}
