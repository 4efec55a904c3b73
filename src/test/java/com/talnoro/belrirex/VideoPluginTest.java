/*
 * Runs the video plugin end to end under Robolectric. Setup invokes startVideo with eid E1 through
 * the Flutter engine, then builds VideoActivity from the intent that call started, after
 * registering a back camera. Tests touch JCameraView's children directly, using main-looper time
 * to tell a hold from a tap.
 */
package com.talnoro.belrirex;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import com.belrirex.lxsy_video_plugins.JCameraView;
import com.belrirex.lxsy_video_plugins.R;
import com.belrirex.lxsy_video_plugins.VideoActivity;
import com.talnoro.belrirex.flutter_app.MainActivity;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPluginTest {
    private List<Object> events;
    private VideoActivity video;
    private JCameraView view;

    @Before
    public void startVideoFromDart() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        // Listens before invoking startVideo, so any event the plugin sends lands in this list.
        events = dart.listen("lxsy_video_plugins/event", null);
        dart.invokeMethod("lxsy_video_plugins", "startVideo", Map.of("eid", "E1"));
        // Robolectric only records the intent; the test launches VideoActivity from it, so it must
        // carry eid E1.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("E1", started.getStringExtra("eid"));
        // The device's back camera, mounted at 90 degrees.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        video = Robolectric.buildActivity(VideoActivity.class, started).setup().get();
        view = video.findViewById(R.id.jcameraview);
    }

    /**
     * Child 2 is the shutter; down and up share time 0 and point (1, 1), so only looper time
     * between them separates a hold from a tap.
     */
    private void touchShutter(int action) {
        view.getChildAt(2).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    @Test
    public void theCameraIsAskedForEvenWithTheMicrophoneGranted() {
        shadowOf(video.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VideoActivity again = Robolectric.buildActivity(VideoActivity.class, video.getIntent()).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(again).getLastRequestedPermission().requestedPermissions[0]);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void holdingTheShutterRecordsAndSendsTheVideoWithItsFirstFrame() {
        File recording = new File(video.getFilesDir(), "E1.mp4");
        // The recording path comes from the eid, files/E1.mp4; a 64×48 red frame is registered at
        // time 1 for that path.
        ShadowMediaMetadataRetriever.addFrame(recording.getPath(), 1, TestSupport.filled(64, 48, Color.RED));
        touchShutter(MotionEvent.ACTION_DOWN);
        // Two seconds of main-looper time between down and up make this a hold, unlike the tap
        // test below, which idles nothing.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        touchShutter(MotionEvent.ACTION_UP);

        Map<String, Object> event = (Map<String, Object>) events.get(0);
        assertEquals(recording.getPath(), event.get("videoPath"));
        assertEquals(true, event.get("isSuccess"));
        String image = (String) event.get("image");
        assertTrue(image.matches(video.getFilesDir() + "/\\d+video\\.jpg"));
        // Height 48 shows the first frame is saved at its own 64×48 size, unturned; a 90-degree
        // turn would give 64.
        assertEquals(48, BitmapFactory.decodeFile(image).getHeight());
        assertTrue(video.isFinishing());
    }

    @Test
    public void aTapTakesAPhotoAndBackQuitsWithoutAnEvent() {
        touchShutter(MotionEvent.ACTION_DOWN);
        touchShutter(MotionEvent.ACTION_UP);
        Camera camera = ReflectionHelpers.getField(view, "camera");
        Camera.Size preview = camera.getParameters().getPreviewSize();
        // After the tap, one grey NV21 frame of the preview size, fed to the camera's preview
        // callback, supplies the photo.
        shadowOf(camera).invokePreviewCallback(TestSupport.nv21(TestSupport.filled(preview.width, preview.height, Color.GRAY)));
        assertEquals("获取到照片Bitmap :" + preview.width, ShadowToast.getTextOfLatestToast());

        // Child 1 is the quit control: it finishes the activity with nothing sent on the event
        // channel.
        view.getChildAt(1).performClick();
        assertTrue(video.isFinishing());
        assertTrue(events.isEmpty());
    }
}
