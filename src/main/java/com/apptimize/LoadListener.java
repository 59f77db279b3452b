/*
 * Turns the foreground Activity into screenshots for the preview link. handleActivity waits until
 * the decor view has a size, draws it into a bitmap and runs ActivityCaptureTask. captureScreen
 * then either describes the view tree and runs ViewHierarchyCaptureTask, or hands the bitmap and
 * views to ScreenshotTask on Threads.WORKER. buildScreenshotJson compresses the shot, whole for a
 * new screen and cropped otherwise, and sendJson passes the result to the EventQueue. retryHandler
 * calls captureAgain, which repeats the capture for the Activity last seen.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import java.lang.ref.WeakReference;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The preview link's screenshots: each Activity that comes to the front is drawn, and the picture, with the
 * screen's views, is compressed and sent to the dashboard; a new screen is sent whole and later shots only in the
 * part that changed. A shot that can't be sent yet is tried again.
 */
class LoadListener {
    static final String TAG = LoadListener.class.getSimpleName();

    private final EventQueue link;
    private final ImageCompressor compressor = new ImageCompressor();
    /**
     * The retry calls captureAgain, which takes the Activity from the weak reference.
     */
    final RetryHandler retryHandler = new RetryHandler(this::captureAgain);
    int shotIndex;
    /**
     * Class name of the screen last described; a different name marks the next shot as a new
     * screen.
     */
    String screenState;
    private boolean newScreen;
    /**
     * Weak, so a finished Activity can be collected; captureAgain does nothing once it has been.
     */
    private WeakReference<Activity> shown = new WeakReference<Activity>(null);

    LoadListener(EventQueue link) {
        this.link = link;
    }

    // Draws the Activity once its window is laid out.
    void handleActivity(Activity activity) {
        shown = new WeakReference<Activity>(activity);
        View window = activity.getWindow().getDecorView();
        // A zero width or height means the window is not laid out yet, and createBitmap throws for
        // a zero size, so ActivityLaunchTask is posted to run later on the view's thread.
        if (window.getWidth() == 0 || window.getHeight() == 0) {
            window.post(new ActivityLaunchTask(this, activity));
            return;
        }
        // ARGB_8888 takes 4 bytes a pixel, so a 1080x1920 window needs 8,294,400 bytes, about 8.3
        // MB.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        new ActivityCaptureTask(this, activity, bitmap).run();
    }

    static void handleActivity(LoadListener listener, Activity activity) {
        listener.handleActivity(activity);
    }

    private void captureAgain() {
        Activity activity = shown.get();
        if (activity != null) {
            handleActivity(activity);
        }
    }

    // First the screen's views are described, then the shot is built and sent off the main thread.
    static void captureScreen(LoadListener listener, Activity activity, Bitmap bitmap, JSONArray views,
                              boolean describeViews) {
        if (describeViews) {
            String screen = activity.getClass().getName();
            // Screens are compared by class name, so two Activities of the same class count as one
            // screen and only the first is sent whole.
            listener.newScreen = !screen.equals(listener.screenState);
            listener.screenState = screen;
            JSONArray described = new JSONArray();
            JSONObject tree = ScreenRoot.describe(activity);
            if (tree != null) {
                described.put(tree);
            }
            new ViewHierarchyCaptureTask(listener, activity, bitmap, described).run();
            return;
        }
        Threads.WORKER.submit(new ScreenshotTask(listener, bitmap, views));
    }

    // The shot as JSON, or null when nothing changed since the previous one.
    static JSONObject buildScreenshotJson(LoadListener listener, Bitmap bitmap, String screen, int index,
                                          JSONArray views) throws ErrorSignal {
        // Nothing is compressed while the link is not ready; the ErrorSignal thrown carries this
        // listener.
        if (!listener.link.isReady()) {
            throw new ErrorSignal(listener);
        }
        CompressedImage image = listener.newScreen ? listener.compressor.compress(bitmap, false)
                : listener.compressor.compressCropped(bitmap);
        if (image == null) {
            return null;
        }
        // Cleared only after compression gives an image, so if a full-frame compression returns
        // null, the next shot is still compressed whole.
        listener.newScreen = false;
        try {
            // NO_WRAP keeps the Base64 JPEG on one line; the region, scale and fullFrame values
            // come from the compressor's result.
            return new JSONObject().put("screen", screen).put("index", index)
                    .put("jpeg", Base64.encodeToString(image.jpegData.toByteArray(), Base64.NO_WRAP))
                    .put("left", image.region.left).put("top", image.region.top)
                    .put("right", image.region.right).put("bottom", image.region.bottom)
                    .put("scale", image.scale).put("fullFrame", image.fullFrame).put("views", views);
        } catch (JSONException e) {
            Logger.error(TAG, "Can't describe the screenshot", e);
            return null;
        }
    }

    // Asks the dashboard for an image that a visual change names.
    void requestImage(URI uri) {
        try {
            link.sendMessage(new JSONObject().put("image", uri.toString()));
        } catch (JSONException e) {
            Logger.error(TAG, "Can't ask for an image", e);
        }
    }

    static void sendJson(LoadListener listener, JSONObject shot) {
        listener.link.sendMessage(shot);
    }
}
