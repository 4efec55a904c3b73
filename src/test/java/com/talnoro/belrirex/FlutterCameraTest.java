/*
 * Robolectric tests for the Flutter side of the app. Method calls go into the main activity's
 * engine through its DartExecutor, on the channel-name channel and on the camera plugin's channel.
 * The camera plugin starts CameraActivity, and the tests feed its preview frames by hand. A test
 * first asks for the image-stream preview and listens on the image-stream event channel. It then
 * builds the camera screen from the intent the main activity started. Captures and manual entries
 * arrive as maps on that listener. Later Dart calls act on the open camera screen, and the main
 * looper must be idled before their effects show.
 */
package com.talnoro.belrirex;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.widget.ImageView;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.Size;
import com.talnoro.belrirex.flutter_app.MainActivity;
import com.zennomex.lxsy_camera_plugin.CameraActivity;
import com.zennomex.lxsy_camera_plugin.R;
import com.zennomex.lxsy_camera_plugin.Show;

import java.io.File;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlutterCameraTest {
    /**
     * Channel name for every camera plugin method call in these tests.
     */
    private static final String CAMERA = "lxsy_camera_plugin";
    private MainActivity activity;
    private DartExecutor dart;
    /**
     * Maps received on the image-stream event channel. startPreview replaces this list with a new
     * listener each time it runs.
     */
    private List<Object> events;

    @Before
    public void start() {
        // setup() runs the whole start-up lifecycle, so the Flutter engine and its channels exist
        // before any call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    @Test
    public void getchannelReadsTheActivityMetaData() throws Exception {
        // The main activity is locked to portrait. The channel method then answers with the
        // DEMO_CHANNEL meta-data value, and with "android" once setChannel removes that value.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("vivo", dart.invokeMethod("com.talnoro.belrirex.getchannel", "getchannel", null).value);
        TestSupport.setChannel(activity, null);
        assertEquals("android", dart.invokeMethod("com.talnoro.belrirex.getchannel", "getchannel", null).value);
    }

    @Test
    public void cameraPluginAnswersItsMethodsOnly() {
        assertEquals("Android " + Build.VERSION.RELEASE, dart.invokeMethod(CAMERA, "getPlatformVersion", null).value);
        // A method the plugin does not know is reported as not implemented instead of being
        // answered or failing.
        assertFalse(dart.invokeMethod(CAMERA, "startRecording", null).implemented);
    }

    /** Dart starts the preview and listens; the camera screen that the plugin started. */
    private ActivityController<CameraActivity> startPreview() {
        assertTrue(dart.invokeMethod(CAMERA, "startImageStreamPreview", null).answered);
        events = dart.listen("plugins.flutter.io/camera/imageStream", null);
        // The plugin launches the camera screen from the main activity. Building the screen from
        // that same intent keeps any extras the plugin set on it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(CameraActivity.class, started).setup();
    }

    /**
     * Converts the bitmap to NV21 and pushes it into the CameraView as one frame with the given
     * timestamp and rotation 0. It then idles the main looper so any result posted back is
     * delivered before the next check.
     */
    private static void feed(CameraActivity camera, Bitmap image, long time) throws Exception {
        ((CameraView) camera.findViewById(R.id.camera)).feed(TestSupport.nv21(image), time, 0, new Size(image.getWidth(), image.getHeight()));
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aSharpLabelIsCapturedOnTheSecondHitAndAnalysisResumesOnStartImageDeal() throws Exception {
        CameraActivity camera = startPreview().get();
        Bitmap label = TestSupport.label(640, 480, "AB 1234");
        // Each frame's timestamp is 2 higher than the last, so every fed frame is newer than the
        // one before.
        long time = 0;
        for (Bitmap miss : new Bitmap[] {TestSupport.filled(640, 480, Color.WHITE), TestSupport.blurred(label)}) {
            feed(camera, miss, time += 2);
            feed(camera, miss, time += 2);
        }
        assertTrue(events.isEmpty());

        feed(camera, label, time += 2);
        feed(camera, label, time += 2);
        assertEquals(1, events.size());
        Map<String, Object> captured = (Map<String, Object>) events.get(0);
        assertEquals(false, captured.get("isHandInput"));
        assertEquals(true, captured.get("isSuccess"));
        File image = new File((String) captured.get("imagePath"));
        assertEquals(new File(camera.getFilesDir(), "pic"), image.getParentFile());
        assertTrue(image.length() > 0);

        feed(camera, label, time += 2);
        feed(camera, label, time += 2);
        assertEquals(1, events.size());
        dart.invokeMethod(CAMERA, "startImageDeal", null);
        ShadowLooper.idleMainLooper();
        feed(camera, label, time += 2);
        feed(camera, label, time += 2);
        assertEquals(2, events.size());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void showHandInputOffersManualEntry() throws Exception {
        ActivityController<CameraActivity> first = startPreview();
        dart.invokeMethod(CAMERA, "showHandInput", null);
        ShadowLooper.idleMainLooper();
        // The positive button finishes the screen and sends an entry with isHandInput true,
        // isSuccess true and an empty image path.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(first.get().isFinishing());
        // The first screen is driven through its whole teardown before a second preview starts
        // another camera screen.
        first.pause().stop().destroy();
        Map<String, Object> entry = (Map<String, Object>) events.get(0);
        assertEquals(true, entry.get("isHandInput"));
        assertEquals(true, entry.get("isSuccess"));
        assertEquals("", entry.get("imagePath"));

        // startPreview gives events a new empty list here, so the emptiness check below covers
        // only this second screen.
        CameraActivity again = startPreview().get();
        dart.invokeMethod(CAMERA, "showHandInput", null);
        ShadowLooper.idleMainLooper();
        // The negative button also finishes the screen, but it sends nothing to Dart.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(again.isFinishing());
        assertTrue(events.isEmpty());
    }

    @Test
    public void dartClosesTheScreenAndShowsErrors() {
        CameraActivity camera = startPreview().get();
        // The msg argument of showErrorMessage is shown as a toast, and stopImageStream then
        // finishes the camera screen.
        dart.invokeMethod(CAMERA, "showErrorMessage", Map.of("msg", "标签无效"));
        ShadowLooper.idleMainLooper();
        assertEquals("标签无效", ShadowToast.getTextOfLatestToast());
        dart.invokeMethod(CAMERA, "stopImageStream", null);
        ShadowLooper.idleMainLooper();
        assertTrue(camera.isFinishing());
    }

    @Test
    public void flashTogglesTheTorchAndCloseCloses() {
        CameraActivity camera = startPreview().get();
        CameraView view = camera.findViewById(R.id.camera);
        // The flash button switches between TORCH and OFF on each click. The close button finishes
        // the screen.
        camera.findViewById(R.id.flash).performClick();
        assertEquals(Flash.TORCH, view.getFlash());
        camera.findViewById(R.id.flash).performClick();
        assertEquals(Flash.OFF, view.getFlash());
        camera.findViewById(R.id.close).performClick();
        assertTrue(camera.isFinishing());
    }

    @Test
    public void showShowsTheImageFile() throws Exception {
        File png = TestSupport.png(TestSupport.filled(40, 30, Color.BLUE), new File(activity.getCacheDir(), "shown.png"));
        // Show takes an image path from the "data" extra. The drawable's intrinsic width matching
        // the file's 40 pixels shows that this exact file was displayed.
        Show show = Robolectric.buildActivity(Show.class, new Intent().putExtra("data", png.getPath())).setup().get();
        ImageView pic = show.findViewById(R.id.pic);
        assertEquals(40, pic.getDrawable().getIntrinsicWidth());
    }
}
