/*
 * Hosts a camera view and asks for camera and microphone permission when it is created. When the
 * view reports a finished recording, it takes one frame from the video file, saves it as a JPEG in
 * app-private storage, and sends the image path, video path and a success flag through the
 * plugin's event sink before closing. The `_time` stamp set in `onCreate` names the JPEG in both
 * `storeBitmap` and `transmitData`, so the written file and the reported path match. The lifecycle
 * callbacks forward resume and pause to the camera view and release the frame retriever on
 * destroy.
 */
package com.belrirex.lxsy_video_plugins;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 视频
 */

public class VideoActivity extends Activity {


    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };
    private static int REQUEST_PERMISSION_CODE = 3;

    String _eid;
    String _time;
    private JCameraView mJCameraView;
    private MediaMetadataRetriever mmr;

    //判断是否开启权限，没有开启动态申请授权
    public void open(Activity a) {
        // The check runs only on SDK levels above LOLLIPOP. If either permission is missing, both
        // are requested together under code 3. The request is asynchronous, so `onCreate` goes on
        // without waiting for the answer.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if (ActivityCompat.checkSelfPermission(a, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(a, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                //请求授权
                ActivityCompat.requestPermissions(a, PERMISSIONS_STORAGE, REQUEST_PERMISSION_CODE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        open(this);
        // The `"eid"` extra is read before the layout is set and is handed to the camera view once
        // the view has been found.
        _eid = getIntent().getStringExtra("eid");
        setContentView(R.layout.activity_video);
        // The millisecond stamp is the prefix of the JPEG name. For example, a stamp of 12345
        // gives `12345video.jpg`.
        _time = System.currentTimeMillis() + "";
        mmr = new MediaMetadataRetriever();
        mJCameraView = findViewById(R.id.jcameraview);
        mJCameraView.setCameraViewListener(new JCameraView.CameraViewListener() {
            @Override
            public void recordSuccess(String url) {
                // A finished recording runs `storeBitmap` and then `transmitData`, and
                // `transmitData` ends with `finish()`.
                storeBitmap(url);
            }

            @Override
            public void quit() {
                finish();
            }

            @Override
            public void captureSuccess(Bitmap bitmap) {
                Toast.makeText(VideoActivity.this, "获取到照片Bitmap :" + bitmap.getHeight(), Toast.LENGTH_SHORT).show();
            }
        });
        mJCameraView.setEid(_eid);
    }

    private void storeBitmap(String videoPath) {
        File file = new File(videoPath);
        mmr.setDataSource(file.getAbsolutePath());
        // With no time argument, the retriever picks a representative frame of the video to use as
        // the thumbnail.
        Bitmap bitmap = mmr.getFrameAtTime();
        FileOutputStream out = null;
        try {
            // `openFileOutput` writes into `getFilesDir()`, which is why `transmitData` rebuilds
            // the image path from that directory and the same `_time` prefix.
            out = openFileOutput(_time + "video.jpg", MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (FileNotFoundException e) {
        } finally {
            if (out != null) {
                try {
                    // Flushing and closing in `finally` makes sure the JPEG bytes are on disk
                    // before its path is sent on.
                    out.flush();
                    out.close();
                } catch (IOException e) {

                }
            }
        }
        // This runs only after the output stream is closed, so the receiver gets a path to a
        // finished file.
        transmitData(videoPath);
    }

    private void transmitData(String url) {
        Map map = new HashMap();
        map.put("image", getFilesDir() + "/" + _time + "video.jpg");
        map.put("videoPath", url);
        map.put("isSuccess",true);
        // The result map goes out through the static sink on the plugin class, and the activity
        // then closes.
        LxsyVideoPluginsPlugin.eventSink.success(map);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mJCameraView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mJCameraView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Releasing the retriever frees the native resources it holds for the last data
            // source.
            mmr.release();
        } catch (IOException e) {
        }
    }

}
