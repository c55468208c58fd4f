/*
 * Robolectric tests drive MainActivity the way its page would, by calling the WebViewClient and
 * WebChromeClient it set on its WebView, and check what it loads, starts, toasts or answers. setUp
 * builds a fresh activity for each test, and the helpers below reach its clients and the shadow
 * records of loaded URLs, started intents and toasts. An upload runs from onShowFileChooser,
 * through a chooser started for result, back via receiveResult to a PageCallback that records the
 * answer. Tests that need another start state, such as an old cached photo, build their own
 * activity.
 */
package com.velnera.csdigital;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Date;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The first URL the activity is expected to load; certificate toasts and the error page's
     * query are built from it too.
     */
    private static final String MAIN_URL = "https://maintenance.example/dwms/mobile/v1.5/main.php";

    /**
     * Rebuilt by setUp before every test, so no state carries over between tests.
     */
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;

    /** What the page's file input got back, and how often. */
    private static class PageCallback implements ValueCallback<Uri[]> {
        /**
         * Counting calls lets a test tell a single null answer apart from no answer at all.
         */
        int calls;
        Uri[] value;

        @Override
        public void onReceiveValue(Uri[] value) {
            calls++;
            this.value = value;
        }
    }

    @Before
    public void setUp() {
        // setup() runs create, start, postCreate, resume and visible, so the clients and the first
        // load are in place before any test reads them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        shadowWebView = shadowOf(webView);
    }

    /**
     * True means the WebView was told not to load the URL itself; the tests then check whether an
     * intent was started or the page was loaded by hand.
     */
    private boolean followLink(String url) {
        return shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /**
     * True means the client took the callback; the chooser is expected to be started for result,
     * so its intent can later be matched by receiveResult.
     */
    private Intent openChooser(PageCallback callback) {
        assertTrue(shadowWebView.getWebChromeClient().onShowFileChooser(webView, callback, null));
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Registers an app whose filter matches ACTION_IMAGE_CAPTURE with CATEGORY_DEFAULT, the
     * category an implicit intent needs to resolve, so a capture intent can be found.
     */
    private void registerCamera() {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);
    }

    @Test
    public void startSetsUpWebViewLoadsMainPageAndClearsOldPhotos() throws Exception {
        // The folder name must match where the activity keeps camera photos, as the camera test
        // also assumes.
        File photos = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera_photo");
        photos.mkdirs();
        File old = new File(photos, "JPEG_old.jpg");
        assertTrue(old.createNewFile());

        // A second activity is built because the one from setUp started before the old file
        // existed.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.supportMultipleWindows());
        assertTrue(settings.getUserAgentString().startsWith("Android Mozilla/5.0"));
        assertEquals(MAIN_URL, shadowOf(webView).getLastLoadedUrl());

        // The deletion may finish after setup() returns, so the test polls for at most 100 × 20
        // ms, about 2 s.
        for (int i = 0; i < 100 && old.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(old.exists());
    }

    @Test
    public void linksGoToSystemAppsPdfViewerOrTheSameWebView() {
        // Each of these schemes is expected to go to a system app as ACTION_VIEW with the URL
        // unchanged.
        for (String url : new String[]{"tel:0123", "mailto:a@b.example", "sms:0123", "smsto:0123",
                "mms:0123", "mmsto:0123"}) {
            assertTrue(followLink(url));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }

        assertTrue(followLink("https://maintenance.example/doc/manual.pdf"));
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertEquals("https://maintenance.example/doc/manual.pdf", pdf.getDataString());

        // Any other URL loads in the same WebView and starts nothing; the null check also shows
        // the earlier started intents were all consumed.
        assertTrue(followLink("https://maintenance.example/dwms/list.php"));
        assertEquals("https://maintenance.example/dwms/list.php", shadowWebView.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linkWithNoAppLeavesActivityRunning() {
        // With checking on, starting an intent nothing resolves throws ActivityNotFoundException;
        // the activity is expected to survive it and keep its page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(followLink("tel:0123"));
        assertTrue(followLink("https://maintenance.example/doc/manual.pdf"));
        assertFalse(activity.isFinishing());
        assertEquals(MAIN_URL, shadowWebView.getLastLoadedUrl());
    }

    private String certificateToast(int primaryError) {
        // Shadow.newInstanceOf makes a handler with no real WebView behind it, whose cancel call
        // the shadow records.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        SslCertificate certificate = new SslCertificate("maintenance.example", "CA", new Date(), new Date());
        shadowWebView.getWebViewClient().onReceivedSslError(webView, handler,
                new SslError(primaryError, certificate, MAIN_URL));
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void certificateErrorToastsAndCancels() {
        // The toast text is "Certificate error:" with no space, the URL, a newline, then the
        // reason.
        assertEquals("Certificate error:" + MAIN_URL + "\nThe certificate has expired.",
                certificateToast(SslError.SSL_EXPIRED));
    }

    @Test
    public void certificateErrorNamesEachReason() {
        assertTrue(certificateToast(SslError.SSL_IDMISMATCH).endsWith("\nThe certificate Hostname mismatch."));
        assertTrue(certificateToast(SslError.SSL_NOTYETVALID).endsWith("\nThe certificate is not yet valid."));
        assertTrue(certificateToast(SslError.SSL_UNTRUSTED).endsWith("\nThe certificate authority is not trusted."));
        // SSL_INVALID has no message of its own, so the fallback text carries its code, 5.
        assertTrue(certificateToast(SslError.SSL_INVALID).endsWith("\nUn-handle error.[5]."));
    }

    @Test
    public void popUpOpensCompanyHomePageOutside() {
        // False means no new window was made; a fixed home page is opened outside the app instead.
        assertFalse(shadowWebView.getWebChromeClient().onCreateWindow(webView, false, true, null));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.company.example", intent.getDataString());
    }

    @Test
    public void loadErrorShowsBundledErrorPage() throws Exception {
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        // A sub-resource error leaves the page unchanged; only a main-frame error loads Error.html
        // with the failed URL as its url parameter.
        shadowWebView.getWebViewClient().onReceivedError(webView, request(false), error);
        assertEquals(MAIN_URL, shadowWebView.getLastLoadedUrl());
        shadowWebView.getWebViewClient().onReceivedError(webView, request(true), error);
        assertEquals("file:///android_asset/Error.html?url=" + MAIN_URL, shadowWebView.getLastLoadedUrl());

        try (InputStream page = activity.getAssets().open("Error.html")) {
            // The \A delimiter makes the whole stream a single token.
            String html = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
            // The bundled page has a retry link and reads its url query parameter.
            assertTrue(html.contains("<a id=\"retry\""));
            assertTrue(html.contains(".get(\"url\")"));
        }
    }

    private static WebResourceRequest request(boolean forMainFrame) {
        // Every call on the proxy returns the boolean, so it suits isForMainFrame and no method
        // with another return type.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> forMainFrame);
    }

    @Test
    public void uploadOffersGalleryAndAnswersPickedImage() {
        PageCallback callback = new PageCallback();
        Intent chooser = openChooser(callback);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());

        // The picked image's data URI is expected back as the only element of the answer.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/external/images/media/7")}, callback.value);
    }

    @Test
    public void cameraPhotoIsSharedRewrittenAsJpegAndAnswered() throws Exception {
        registerCamera();
        PageCallback callback = new PageCallback();
        Intent chooser = openChooser(callback);
        // The capture intent comes as the first initial intent, with a FileProvider URI whose last
        // segment names the file in camera_photo.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photoUri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.velnera.csdigital.fileprovider", photoUri.getAuthority());
        File photo = new File(new File(activity.getCacheDir(), "camera_photo"), photoUri.getLastPathSegment());
        // The empty file exists before the camera runs, so the camera has a target to write to.
        assertTrue(photo.exists());
        assertEquals(0, photo.length());

        // Some camera apps answer with an empty intent rather than none.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        // The answer is the prepared URI even though the result carries no data; the file then
        // starts with the JPEG marker bytes 0xFF 0xD8.
        assertArrayEquals(new Uri[]{photoUri}, callback.value);
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        assertTrue(jpeg.length > 2);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void cancelledOrReplacedChooserAnswersNull() {
        // Opening a second chooser before the first is answered must answer the first with null,
        // exactly once.
        PageCallback first = new PageCallback();
        openChooser(first);
        PageCallback second = new PageCallback();
        Intent chooser = openChooser(second);
        assertEquals(1, first.calls);
        assertNull(first.value);

        // Cancelling answers null; calls staying at 1 shows the second callback is not answered
        // twice.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(1, second.calls);
        assertNull(second.value);
    }

    @Test
    public void resizeFitsLandscapePortraitAndSmallImages() {
        // The long side becomes 640 and the ratio is kept: 1000×500 gives 640×320, 500×1000 gives
        // 320×640, and 320×240 is scaled up to 640×480.
        assertSize(640, 320, activity.resizeResolution(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888)));
        assertSize(320, 640, activity.resizeResolution(Bitmap.createBitmap(500, 1000, Bitmap.Config.ARGB_8888)));
        assertSize(640, 480, activity.resizeResolution(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }

    @Test
    public void backStepsThroughHistoryThenLeaves() {
        // setCanGoBack sets what canGoBack reports; with history, back calls goBack once and the
        // activity stays.
        shadowWebView.setCanGoBack(true);
        pressBack();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // The count stays at 1, so no further goBack is made, and the activity finishes instead.
        shadowWebView.setCanGoBack(false);
        pressBack();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Down and up are both sent as a real key press would be, and idling the main looper runs
        // anything the key handling posted before the checks.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
