/*
 * Runs a camera scan that looks for a label in a square near the middle of the preview and hands
 * the sharpest accepted shot to Flutter. Each handled frame is turned from NV21 into an upright
 * bitmap, cropped and scored by two native routines. Two accepted frames end the scan: a JPEG is
 * saved under the app's files directory and its path goes out through the plugin's static event
 * sink. The static processing flag and a broadcast receiver let LxsyCameraPlugin pause, resume or
 * close the scan, and show an error or a hand-input prompt while the activity runs.
 */
package com.zennomex.lxsy_camera_plugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.github.ybq.android.spinkit.sprite.Sprite;
import com.github.ybq.android.spinkit.style.FadingCircle;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.Frame;
import com.otaliastudios.cameraview.FrameProcessor;
import com.otaliastudios.cameraview.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CameraActivity extends Activity {
    static {
        // The native library backs getClearness and preprocess, and it is loaded once when the
        // class initialises, before any frame can be scored.
        System.loadLibrary("native-lib");
    }

    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };
    private static int REQUEST_PERMISSION_CODE = 3;

    /**
     * Only RECORD_AUDIO is checked, but if it is missing, all three entries of PERMISSIONS_STORAGE
     * are requested together. On API 21 and below nothing is asked at runtime.
     */
    public void open(Activity activity) {
        //检测是否有录音权限
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            int permission = ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.RECORD_AUDIO);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 没有录音权限，去申请权限，会弹出对话框
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_PERMISSION_CODE);
            }
        }
    }

    public final static String LXSY_ACTION = "com.talnoro.action";
    /**
     * Commands arrive as an int "code" extra from LxsyCameraPlugin. An intent without that extra
     * reads as 0 and takes the default branch, which resumes scoring.
     */
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int code = intent.getIntExtra("code", 0);
            switch (code) {
                // Code 1 stops scoring and asks the user whether to switch to manual entry.
                case 1:
                    processing = false;
                    showProgressBar(View.GONE);
                    showDialog();
                    break;
                // Code 2 stops scoring and closes the scan.
                case 2:
                    processing = false;
                    finish();
                    break;
                // Code 3 resumes scoring and hides the spinner that success shows.
                case 3:
                    processing = true;
                    showProgressBar(View.GONE);
                    break;
                // Code 4 has no break, so after the toast it falls into default and also resumes
                // scoring.
                case 4:
                    String msg = intent.getStringExtra("msg");
                    showErrorMessage(msg);
                default:
                    processing = true;
                    showProgressBar(View.GONE);
                    break;
            }
        }
    };
    String IP = null;

    /**
     * Guards handInput so the manual-entry result is sent at most once per activity instance.
     */
    private boolean handInput = false;

    ImageButton closeBtn;
    private CameraView cameraView;
    mImageView mimageView;

    private View.OnClickListener closeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CameraActivity.this.finish();
        }
    };

    Toast toast;
    /**
     * Highest clearness seen since the last reset; clearestImg holds the crop that scored it.
     */
    int curUnblurLevel;
    /**
     * Number of accepted frames; reaching 2 ends the scan.
     */
    int succeedCnt;
    /**
     * Static so the plugin can set it before the activity exists, and volatile so writes from the
     * receiver and the plugin are seen by the frame processor. Frames are ignored while it is
     * false.
     */
    public volatile static boolean processing = true;
    /**
     * Set while a capture is being saved and sent, so frames that arrive meanwhile are dropped.
     */
    volatile boolean isJudging;
    TextView hint;
    /**
     * Timestamp of the last autofocus request, in Frame.getTime units, used to space out
     * refocusing.
     */
    long focuseTimer;
    Bitmap clearestImg;
    ImageButton flash;
    long lastValidTime;
    private ProgressBar progressBar;
    TextView tvTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        open(this);
        setContentView(R.layout.activity_camera);
        // From API 33 the receiver is registered as not exported, so it only takes broadcasts from
        // this app, matching the package-scoped intents the plugin sends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, new IntentFilter(LXSY_ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter(LXSY_ACTION));
        }


        cameraView = findViewById(R.id.camera);
        flash = findViewById(R.id.flash);
        mimageView = findViewById(R.id.TagImageV);
        progressBar = findViewById(R.id.progressBar);
        // The spinner stays hidden until success shows it after a capture is handed off.
        Sprite fadingCircle = new FadingCircle();
        progressBar.setIndeterminateDrawable(fadingCircle);
        progressBar.setVisibility(View.GONE);
        IP = getIntent().getStringExtra("ip");

        closeBtn = findViewById(R.id.close);
        closeBtn.setOnClickListener(closeOnClickListener);
        isJudging = false;
        succeedCnt = 0;
        curUnblurLevel = 0;
        handInput = false;
        ImageView tagHideImageView = findViewById(R.id.TagImageview);
        tvTip = findViewById(R.id.tv_tip);
        tvTip.setVisibility(View.GONE);
        // One second after creation the tag image is hidden and the tip text is shown.
        Handler handler=new Handler();
        Runnable runnable=new Runnable(){
            @Override
            public void run() {
                tagHideImageView.setVisibility(View.INVISIBLE);
                tvTip.setVisibility(View.VISIBLE);
            }
        };
        handler.postDelayed(runnable,1000);
        hint = findViewById(R.id.hint);
        hint.setText("请将防伪码放置在框内");
        toast = Toast.makeText(this, "预验证通过", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, getWindowManager().getDefaultDisplay().getHeight() / 8);
        lastValidTime = 0;
        focuseTimer = 0;
        flash = findViewById(R.id.flash);
        flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between torch and off; any flash mode other than torch switches to
                // torch.
                if (cameraView.getFlash() == Flash.TORCH) {
                    cameraView.setFlash(Flash.OFF);
                } else {
                    cameraView.setFlash(Flash.TORCH);
                }
            }
        });
        // The first focus point is the centre of mimageView's canvas, the same point used for
        // every later refocus.
        cameraView.startAutoFocus((float) (mimageView.getCanvasWidth() / 2.0d),(float) (mimageView.getCanvasHeight() / 2.0d));
        cameraView.addFrameProcessor(new FrameProcessor() {
            @Override
            public void process(Frame frame) {
                // While processing is false, frames are dropped entirely, including autofocus
                // handling.
                if (!processing){return;}
                byte[] data = frame.getData();
                int rotationDegrees = frame.getRotation();
                long time = frame.getTime();
                final Size size = frame.getSize();
                frame.getFormat();
                final long DIFF_FRAME_TIME = 2;
                // Only frames with an even timestamp are handled; frames with odd timestamps are
                // skipped.
                if (time % DIFF_FRAME_TIME != 0) {
                    return;
                }
                Log.i("bigkun", "frame w:" + size.getHeight() + "h:" + size.getWidth() + " p:" + (float) (size.getHeight()) / (float) size.getWidth());
                Log.i("bigkun", "imageView w:" + mimageView.getWidth() + "h:" + mimageView.getHeight() + " p:" + (float) mimageView.getWidth() / (float) mimageView.getHeight());

                try {

                    if ( isJudging) {
                        return;
                    }

                    // The frame bytes are read as NV21 and passed through a quality-100 JPEG so
                    // that BitmapFactory can decode them.
                    YuvImage image = new YuvImage(data, ImageFormat.NV21, size.getWidth(), size.getHeight(), null);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    image.compressToJpeg(new Rect(0, 0, size.getWidth(), size.getHeight()), 100, baos);

                    byte[] rawImage = baos.toByteArray();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
                    // The frame is turned upright by its own rotation.
                    if (rotationDegrees != 0) {
                        // 旋转图片 动作
                        Matrix m = new Matrix();
                        Log.i("bigkun", String.valueOf(rotationDegrees));
                        m.postRotate(rotationDegrees);
                        // 创建新的图片
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                bitmap.getWidth(), bitmap.getHeight(), m, false);
                    }
                    Log.i("1111","原始:"+bitmap.getWidth()+" :原始:"+bitmap.getHeight());

                    // After a 90- or 270-degree turn the frame's width becomes the bitmap's height,
                    // which is matched against the preview height.
                    int frameHeight = 0;
                    // Example: a 1920x1080 frame rotated 90 degrees becomes a bitmap 1080 wide and
                    // 1920 high, so frameHeight is 1920.
                    if (rotationDegrees == 90 || rotationDegrees == 270) {
                        frameHeight = size.getWidth();
                    } else {
                        frameHeight = size.getHeight();
                    }


                    // The crop side is 4/7 of the preview width, scaled from preview pixels to
                    // frame pixels by the ratio of their heights. Example: a 1080x2160 preview
                    // gives previewCropWidth 617, and frameHeight 1920 gives frameCropWidth
                    // 617*1920/2160, truncated to 548.
                    int previewCropWidth = mimageView.getWidth() * 4 / 7;
                    int frameCropWidth = calculateCropWidth(frameHeight, mimageView.getHeight(), previewCropWidth);

                    Log.i("bigkun", "frameHeight:" + frameHeight + " previewCropWidth:" + previewCropWidth + " frameCropWidth:" + frameCropWidth);

                    // The square is centred horizontally, with two thirds of its side above the
                    // bitmap's centre and one third below. For the 1080x1920 bitmap and side 548
                    // the origin is (266, 595). A square reaching past the bitmap makes
                    // createBitmap throw, and that frame is dropped by the catch below.
                    Bitmap cropedBitmap = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 - frameCropWidth / 2,
                            bitmap.getHeight() / 2 - frameCropWidth * 2/ 3,
                            frameCropWidth, frameCropWidth);
                    int[] input = new int[cropedBitmap.getWidth() * cropedBitmap.getHeight()];
                    cropedBitmap.getPixels(input, 0, cropedBitmap.getWidth(), 0, 0, cropedBitmap.getWidth(), cropedBitmap.getHeight());
                    // Both native scores read the same ARGB array of width times height pixels in
                    // row order.
                    int clearness = getClearness(input, cropedBitmap.getWidth(), cropedBitmap.getHeight());
                    Log.i("unblurLevel", clearness + " " + curUnblurLevel);
                    int score = preprocess(input, cropedBitmap.getWidth(), cropedBitmap.getHeight());
                    Log.i("preprocess", score + " " + score);
                    // A frame is accepted only if its clearness is at least 15 and preprocess
                    // returns a positive score.
                    if (clearness >= 15 && !isJudging) {
                        int tscore = preprocess(input, cropedBitmap.getWidth(), cropedBitmap.getHeight());

                        if (tscore > 0){

                            // The sharpest accepted crop is kept across the run, so the saved
                            // image may come from an earlier frame than the one that ends the
                            // scan.
                            if (clearness > curUnblurLevel) {
                                Log.i("info",clearness + " " + curUnblurLevel);
                                clearestImg = cropedBitmap;
                                curUnblurLevel = clearness;
                            }
                            succeedCnt++;
                            // The second accepted frame stops scoring, resets the counters and
                            // writes out the stored crop.
                            if (succeedCnt == 2) {
                                if (isJudging) return;
                                isJudging = true;
                                processing = false;
                                clean();
                                // The image goes to a pic folder under the app's private files
                                // directory and is named by the current time in milliseconds.
                                File file = new File(getFilesDir() + "/" + "pic");

                                if (!file.exists()){
                                    file.mkdir();
                                }
                                File imgFile = new File(file,new Date().getTime() + ".jpg");
                                if (imgFile.exists()){
                                    imgFile.delete();
                                }
                                imgFile.createNewFile();
                                FileOutputStream fos = new FileOutputStream(imgFile);
                                clearestImg.compress(Bitmap.CompressFormat.JPEG,100,fos);
                                fos.flush();
                                fos.close();
                                // processing stays false after hand-off until the plugin sends
                                // code 3 or another resuming broadcast.
                                success(imgFile.getPath());
                                isJudging = false;
                            }
                        }
                        else{
                            // The camera refocuses on the canvas centre at most every 2000 time
                            // units while the frame is blurry (below 15), and otherwise at most
                            // every 4000.
                            if (clearness < 15 && time - focuseTimer >= 2000){
                                cameraView.startAutoFocus((float) (mimageView.getCanvasWidth() / 2.0d),(float) (mimageView.getCanvasHeight() / 2.0d));
                                focuseTimer = time;
                            }
                            else if (time - focuseTimer >= 4000){
                                cameraView.startAutoFocus((float) (mimageView.getCanvasWidth() / 2.0d),(float) (mimageView.getCanvasHeight() / 2.0d));
                                focuseTimer = time;
                            }
                            // A sharp frame (above 20) that is still rejected counts against
                            // earlier matches. The count stops at 0, and at 0 the best score is
                            // also reset so the next run starts fresh.
                            if (clearness > 20){
                                succeedCnt = Math.max(0, succeedCnt - 1);
                                if (succeedCnt == 0){
                                    curUnblurLevel = 0;
                                }
                            }

                        }
                    }
                    else{
                        // The same refocus and decay rules apply as for a sharp frame that
                        // preprocess rejects.
                        if (clearness < 15 && time - focuseTimer >= 2000){
                            cameraView.startAutoFocus((float) (mimageView.getCanvasWidth() / 2.0d),(float) (mimageView.getCanvasHeight() / 2.0d));
                            focuseTimer = time;
                        }
                        else if (time - focuseTimer >= 4000){
                            cameraView.startAutoFocus((float) (mimageView.getCanvasWidth() / 2.0d),(float) (mimageView.getCanvasHeight() / 2.0d));
                            focuseTimer = time;
                        }
                        if (clearness > 20){
                            succeedCnt = Math.max(0, succeedCnt - 1);
                            if (succeedCnt == 0){
                                curUnblurLevel = 0;
                            }
                        }

                    }
                } catch (Exception e) {
                    // Any failure in conversion, cropping or saving drops only the current frame.
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Resets the run to zero matches and no best score.
     */
    private void clean(){
        curUnblurLevel = 0;
        succeedCnt = 0;

    }

    /**
     * Writes the bitmap as a PNG into app-private storage under the given name. A null or empty
     * name or a null bitmap does nothing, and failures to open, flush or close are ignored.
     */
    public void storePic(String filename, Bitmap bitmap) {
        if (filename == null || filename.isEmpty() || bitmap == null) {
            return;
        }

        FileOutputStream fos = null;
        try {
            fos = openFileOutput(filename, Activity.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (FileNotFoundException fileNotFound) {
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }
    private static int calculateCropWidth(int frameHeight, int previewHeight, int previewCropWidth) {
        return (int) (previewCropWidth * ((float) frameHeight / previewHeight));
    }

    public native int getClearness(int[] data, int width, int height);

    /**
     * Builds a success event with the file path and delivers it from the UI thread, where the
     * spinner is also shown.
     */
    private void success(String imagePath){
        final HashMap<String, Object> imageResult = new HashMap<>();
        imageResult.put("isHandInput", false);
        imageResult.put("isSuccess", true);
        imageResult.put("imagePath", imagePath);
        Log.i("bikgun", "path:"+imagePath);
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // eventSink is the plugin's static sink, set when Dart listens on the image
                    // stream channel.
                    LxsyCameraPlugin.eventSink.success(imageResult);
                    showProgressBar(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends a manual-entry result with an empty path; the dialog's confirm button calls it right
     * after finish.
     */
    private void handInput(){
        if (handInput) {
            return;
        }
        handInput = true;
        HashMap<String, Object> imageResult = new HashMap<String, Object>();
        imageResult.put("isHandInput", true);
        imageResult.put("isSuccess", true);
        imageResult.put("imagePath", "");
        try {
            LxsyCameraPlugin.eventSink.success(imageResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public native int preprocess(int[] data, int width, int height);

    /**
     * The tip text is hidden on every call, whatever visibility is asked for the spinner.
     */
    private void showProgressBar(final int visibility){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvTip.setVisibility(View.GONE);
                progressBar.setVisibility(visibility);
            }
        });
    }
    private void showErrorMessage(String msg){
        showProgressBar(View.GONE);
        Toast.makeText(CameraActivity.this,msg, Toast.LENGTH_SHORT).show();

    }
    /**
     * Offers manual entry. Both buttons close the scan, and only the confirm button also sends the
     * hand-input result.
     */
    private void showDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CameraActivity.this,android.R.style.Theme_Material_Light_Dialog_Alert);

        alertDialogBuilder.setMessage("一直找不到标签,试试手输查验吧?");

        alertDialogBuilder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Log.i("bigkun","确定");
                        finish();
                        handInput();
                    }
                });

        alertDialogBuilder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Log.i("bigkun","取消");
                        finish();
                    }
                });

        alertDialogBuilder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera runs only while the activity is in the foreground.
        cameraView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraView.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraView.destroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
    }
}
