/*
 * Builds a camera screen from three children added in order: a SurfaceView for the preview, a back
 * button that calls the listener's quit, and a shutter button. The host calls onResume and
 * onPause. onResume opens camera 0 and starts the preview if the surface already exists,
 * surfaceCreated starts it if the camera is already open, and onPause stops both. Pressing the
 * shutter schedules startRecording 500 ms later. Releasing before then cancels it and takes a
 * photo from the next preview frame; releasing after it stops the recorder and hands the file path
 * to recordSuccess.
 */
package com.belrirex.lxsy_video_plugins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * The recording view: the back camera's preview, a back button, and a shutter button that takes a
 * photo from the preview when tapped and records a video while it is held.
 */
public class JCameraView extends FrameLayout implements SurfaceHolder.Callback {
    private static final String TAG = "JCameraView";
    private static final int CAMERA_ID = 0;
    /** How long the shutter button is held before recording starts. */
    private static final int HOLD_TO_RECORD_MS = 500;

    /**
     * recordSuccess receives the mp4's absolute path, quit comes from the back button, and
     * captureSuccess receives the photo already rotated by the camera's orientation.
     */
    public interface CameraViewListener {
        void recordSuccess(String url);

        void quit();

        void captureSuccess(Bitmap bitmap);
    }

    private final SurfaceView surfaceView;
    private final Button shutter;
    private CameraViewListener listener;
    private String eid;
    private Camera camera;
    private int orientation;
    /**
     * The preview needs both the surface and an open camera. Whichever of surfaceCreated and
     * onResume comes second is the one that starts it.
     */
    private boolean surfaceReady;
    /**
     * Non-null while a recorder exists. The shutter release and onPause use it to tell a recording
     * apart from no recording.
     */
    private MediaRecorder mediaRecorder;
    private String videoPath;
    /**
     * Held as a single Runnable so that removeCallbacks cancels the same instance that postDelayed
     * scheduled.
     */
    private final Runnable startRecording = this::startRecording;

    public JCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        Button back = new Button(context);
        back.setText("返回");
        // listener is read at click time, so a click before setCameraViewListener throws a
        // NullPointerException.
        back.setOnClickListener(v -> listener.quit());
        addView(back, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));

        shutter = new Button(context);
        shutter.setText("轻触拍照，按住摄像");
        shutter.setOnTouchListener(this::onShutterTouch);
        addView(shutter, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setCameraViewListener(CameraViewListener listener) {
        this.listener = listener;
    }

    /** The recording is saved as eid.mp4 in the app's files. */
    public void setEid(String eid) {
        this.eid = eid;
    }

    public void onResume() {
        camera = Camera.open(CAMERA_ID);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(CAMERA_ID, info);
        // The sensor's rotation in degrees. It drives the preview's display orientation, the
        // photo's rotation and the video's orientation hint.
        orientation = info.orientation;
        camera.setDisplayOrientation(orientation);
        if (surfaceReady) {
            startPreview();
        }
    }

    public void onPause() {
        // Cancelling the pending start first stops a held shutter from starting a recording after
        // the camera is released.
        removeCallbacks(startRecording);
        if (mediaRecorder != null) {
            // releaseRecorder locks the camera again, so it must run here while camera is still
            // set, before the release below.
            releaseRecorder();
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is left open here; onPause is what stops and releases it.
        surfaceReady = false;
    }

    private void startPreview() {
        // Both onResume and surfaceCreated call this, in either order, and the call made before
        // the camera is open simply returns.
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (IOException e) {
            // A failed preview is only logged, and the camera stays open.
            Log.e(TAG, "preview failed", e);
        }
    }

    private boolean onShutterTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            view.setPressed(true);
            // If the finger lifts within 500 ms, ACTION_UP removes this callback, so a tap never
            // starts a recording.
            postDelayed(startRecording, HOLD_TO_RECORD_MS);
            // Consuming ACTION_DOWN is what makes the later ACTION_UP of the same gesture arrive
            // here.
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            view.setPressed(false);
            removeCallbacks(startRecording);
            // A recorder exists only after startRecording ran without failing. If it failed,
            // releaseRecorder already cleared the field, and this release falls through to
            // takePhoto.
            if (mediaRecorder != null) {
                stopRecording();
            } else {
                takePhoto();
            }
            return true;
        }
        // Other actions are left unhandled.
        return false;
    }

    /** The next preview frame becomes the photo, turned upright. */
    private void takePhoto() {
        if (camera == null) {
            return;
        }
        // The callback fires once, on the next preview frame, which arrives as NV21 bytes at the
        // camera's preview size.
        camera.setOneShotPreviewCallback((data, cam) -> {
            Camera.Size size = cam.getParameters().getPreviewSize();
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The frame is encoded to JPEG at quality 90 and decoded straight back, which turns
            // the YUV data into a Bitmap.
            yuvImage.compressToJpeg(new Rect(0, 0, size.width, size.height), 90, out);
            byte[] jpeg = out.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            Matrix matrix = new Matrix();
            // Rotating by the orientation, for example 90, turns a 640 by 480 frame into a 480 by
            // 640 bitmap.
            matrix.postRotate(orientation);
            listener.captureSuccess(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false));
        });
    }

    private void startRecording() {
        if (camera == null) {
            return;
        }
        // The name is eid plus .mp4, so eid E1 gives E1.mp4 in the files directory. A later
        // recording with the same eid writes to the same path, and an eid that was never set gives
        // null.mp4.
        videoPath = new File(getContext().getFilesDir(), eid + ".mp4").getAbsolutePath();
        // MediaRecorder can only take the camera once it is unlocked; releaseRecorder locks it
        // again.
        camera.unlock();
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setCamera(camera);
        // MediaRecorder needs its sources before the output format, and the format before the
        // encoders and the output file. The calls follow that order.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOrientationHint(orientation);
        mediaRecorder.setOutputFile(videoPath);
        mediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            // The label changes only once start has succeeded.
            shutter.setText("松开结束");
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "recording failed", e);
            // On failure the recorder is released and cleared, so releasing the shutter later
            // takes a photo instead.
            releaseRecorder();
        }
    }

    private void stopRecording() {
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any data was recorded: there is no video.
            Log.e(TAG, "recording too short", e);
            releaseRecorder();
            return;
        }
        // recordSuccess is called only after stop has finished the file and the recorder is
        // released.
        releaseRecorder();
        listener.recordSuccess(videoPath);
    }

    private void releaseRecorder() {
        mediaRecorder.release();
        mediaRecorder = null;
        // Returns the camera to this process after MediaRecorder held it, so the preview and a
        // later recording can use it.
        camera.lock();
        shutter.setText("轻触拍照，按住摄像");
    }
}
