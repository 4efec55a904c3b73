/*
 * Drives the Flutter app under Robolectric the way Dart would. It starts MainActivity, takes its
 * engine's DartExecutor, and sends method calls over the plugin channels through invoke. The scan
 * part builds the activity the camera plugin started, feeds it three preview frames, and collects
 * in scans whatever the image stream channel delivers. The video part listens on the video event
 * channel, builds VideoActivity from the intent that startVideo sent, and holds the recorder's
 * shutter down long enough to record.
 */
package com.talnoro.belrirex;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.belrirex.lxsy_video_plugins.VideoActivity;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Size;
import com.talnoro.belrirex.flutter_app.MainActivity;
import com.zennomex.lxsy_camera_plugin.CameraActivity;
import com.zennomex.lxsy_camera_plugin.R;
import com.zennomex.lxsy_camera_plugin.Show;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Dart against the Flutter version: starts its MainActivity, calls the plugins' channels,
 * feeds the scan screen camera frames, records a video, and prints what comes back.
 * Run: mvn -q test -Dtest=FlutterExample
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterExample {
    /**
     * Set once in run before the first invoke, so calling invoke any earlier throws a
     * NullPointerException.
     */
    private DartExecutor dart;

    /**
     * A reply that is not implemented prints as notImplemented instead of a value. Idling the main
     * looper afterwards lets work the handler posted finish before the caller checks the result.
     */
    private void invoke(String channel, String method, Object arguments) {
        DartExecutor.Reply reply = dart.invokeMethod(channel, method, arguments);
        System.out.println(channel + "." + method + " -> " + (reply.implemented ? reply.value : "notImplemented"));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void run() throws Exception {
        // setup takes the activity through create, start and resume, so the Flutter engine exists
        // before its DartExecutor is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        invoke("com.talnoro.belrirex.getchannel", "getchannel", null);
        invoke("lxsy_camera_plugin", "getPlatformVersion", null);
        invoke("lxsy_camera_plugin", "startImageStreamPreview", null);
        // The listener is attached before any frame is fed, so results sent on the stream during
        // the loop below collect in scans.
        List<Object> scans = dart.listen("plugins.flutter.io/camera/imageStream", null);
        // The scan screen is built from the intent that startImageStreamPreview started, so it
        // receives that intent's extras.
        Intent scanScreen = shadowOf(activity).getNextStartedActivity();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, scanScreen).setup().get();
        CameraView cameraView = camera.findViewById(R.id.camera);
        Bitmap label = TestSupport.label(640, 480, "AB 1234");
        // The blurred frame comes first and the sharp label follows twice. Printing scans after
        // each frame shows which frame produced a result.
        for (Bitmap frame : new Bitmap[] {TestSupport.blurred(label), label, label}) {
            // Each frame goes in as NV21 data at the 640 by 480 size the label was drawn at.
            cameraView.feed(TestSupport.nv21(frame), 2, 0, new Size(640, 480));
            ShadowLooper.idleMainLooper();
            System.out.println("frame -> " + scans);
        }
        invoke("lxsy_camera_plugin", "startImageDeal", null);
        invoke("lxsy_camera_plugin", "showErrorMessage", Map.of("msg", "标签无效，请重试"));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Reads imagePath from the first stream event, so this throws if the loop sent nothing.
        String captured = (String) ((Map<?, ?>) scans.get(0)).get("imagePath");
        Show show = Robolectric.buildActivity(Show.class, new Intent().putExtra("data", captured)).setup().get();
        System.out.println("Show displays " + ((android.widget.ImageView) show.findViewById(R.id.pic)).getDrawable());
        invoke("lxsy_camera_plugin", "showHandInput", null);
        // Presses the positive button of the dialog that showHandInput opened. Idling then lets
        // its work run before scans and the scan screen's finishing state are printed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("manual entry -> " + scans + ", scan screen finishing " + camera.isFinishing());
        invoke("lxsy_camera_plugin", "stopImageStream", null);

        List<Object> videos = dart.listen("lxsy_video_plugins/event", null);
        invoke("lxsy_video_plugins", "startVideo", Map.of("eid", "E1"));
        // The recorder view opens camera 0 in onResume, so a camera with that id is registered
        // first.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // JCameraView names the file from the eid, so eid E1 gives E1.mp4 in the files directory,
        // the path this frame is registered under.
        ShadowMediaMetadataRetriever.addFrame(new File(video.getFilesDir(), "E1.mp4").getPath(), 1, label);
        ViewGroup recorder = video.findViewById(com.belrirex.lxsy_video_plugins.R.id.jcameraview);
        // Child 2 is the shutter, because JCameraView adds the preview surface, the back button
        // and the shutter in that order.
        recorder.getChildAt(2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advancing two seconds passes the 500 ms hold delay, so the posted startRecording runs
        // before the finger lifts.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Since a recorder now exists, the release takes the stopRecording branch and not
        // takePhoto.
        recorder.getChildAt(2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        System.out.println("recording -> " + videos + ", video screen finishing " + video.isFinishing());
    }
}
