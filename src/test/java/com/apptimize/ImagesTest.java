/*
 * Follows an image that a visual change names: a stub server serves a PNG, ImageLoader fetches it
 * on the worker pool into drawableCache and a file under the directory ContextHelper resolves, and
 * CacheCleanupTask removes files that belong to no kept URI. The second test sets the SDK up
 * against the same server with a run holding an image change and a text change for the Gallery
 * activity's views. It then waits until the text change shows on screen.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apptimize.stubs.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Images that visual changes name: fetched, kept on disk, and read through the running SDK.
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void start() throws Exception {
        TestSdk.reset();
        // A new server for each test, stopped in stop(), keeps served files and recorded request
        // paths from leaking between tests.
        server = new StubServer();
    }

    @After
    public void stop() {
        TestSdk.reset();
        server.stop();
    }

    @Test
    public void anImageIsFetchedCachedOnDiskAndCleanedUp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The 3 by 2 size lets the test check the width of the decoded image in the memory cache
        // and the height of the copy read back from disk.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.setFile("/logo.png", png.toByteArray());
        SettingsProvider settings = new SettingsProvider(new AppContext(), new SessionSource(new java.util.HashMap<>()),
                new SettingsSnapshot(true, false));
        ImageLoader loader = new ImageLoader(context, new ActivityDispatcher(), Threads.WORKER.executor(),
                new NetworkConnectivity(context, null, settings), settings);
        URI uri = new URI(server.url() + "/logo.png");
        // The fetcher's start, on the pool, makes its folder before the first image comes, as at an app's start.
        File directory = ContextHelper.resolveDirectory(context);
        // The folder is made asynchronously when the fetcher starts, so the test waits for it
        // instead of creating it, which would hide a failure to make it.
        assertTrue(TestSdk.await(directory::isDirectory));

        // fetch returns at once; the drawable appears in drawableCache only after the pool has
        // downloaded and decoded it.
        loader.imageFetcher.fetch(uri, 0);
        assertTrue(TestSdk.await(() -> loader.drawableCache.get(uri) != null));
        assertTrue(server.paths().contains("/logo.png"));
        assertEquals(3, ((BitmapDrawable) loader.drawableCache.get(uri)).getBitmap().getWidth());
        // The test asks fileNameFor for the name on disk rather than assuming how file names are
        // formed.
        File cached = new File(directory, loader.imageFetcher.fileNameFor(uri));
        assertTrue(cached.isFile());

        // With the server stopped, getCached can only answer from the file on disk, so a height of
        // 2 shows that the disk copy decodes to the original image.
        server.stop();
        assertEquals(2, loader.imageFetcher.getCached(uri).getHeight());

        File stray = new File(directory, "stray");
        assertTrue(stray.createNewFile());
        // Run inline rather than on a pool. With the logo's URI in the keep set, the stray file is
        // deleted and the cached image survives.
        new CacheCleanupTask(loader.imageFetcher, Set.of(uri)).run();
        assertFalse(stray.exists());
        assertTrue(cached.isFile());
    }

    /**
     * A minimal activity whose content is a LinearLayout holding a TextView and then an ImageView,
     * in the child order that the next test's change paths and getChildAt(0) rely on.
     */
    public static class Gallery extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            TextView text = new TextView(this);
            text.setText("Welcome");
            layout.addView(text);
            layout.addView(new ImageView(this));
            setContentView(layout);
        }
    }

    // A run with an image change beside a text change is applied whole; the image's URI can't be routed here.
    @Test
    public void aRunWithAnImageChangeIsApplied() throws Exception {
        // Both changes share this four-step path, and the last step's class is filled in with
        // TextView or ImageView through %s.
        String path = "{\"class\": \"Gallery\"}, {\"index\": \"0\"}, {\"class\": \"LinearLayout\"}, {\"class\": \"%s\"}";
        String text = "{\"all\": [], \"info\": {\"path\": [" + String.format(path, "TextView")
                + "], \"changes\": [{\"property\": \"text\", \"value\": \"Changed\"}]}}";
        String image = "{\"all\": [], \"info\": {\"path\": [" + String.format(path, "ImageView")
                + "], \"changes\": [{\"property\": \"\", \"value\": {\"uri\": \"" + server.url() + "/logo.png\"}}]}}";
        server.setConfig(ExperimentsTest.run(1, "", image + "," + text));
        ServerLinkTest.setupAgainst(server);
        Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
        LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) gallery.findViewById(android.R.id.content))
                .getChildAt(0);
        // The text change is the visible sign that the run was applied; afterwards the data store
        // must also hold an active session.
        assertTrue(TestSdk.await(() -> "Changed".contentEquals(((TextView) layout.getChildAt(0)).getText())));
        assertNotNull(Apptimize.instance.getDataStore().getActiveSession());
    }
}
