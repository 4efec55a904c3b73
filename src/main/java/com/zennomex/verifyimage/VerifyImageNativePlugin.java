/*
 * React Native bridge module that exposes image operations to JavaScript, each one resolving a
 * Promise. Most methods read a base64 string under "source", decode it through LxImageHelper, and
 * work on it: NV21-to-JPEG conversion, rotation, cropping, a native clarity score, native
 * preprocessing, ML Kit text recognition, or saving to a file. Image results come back as maps of
 * base64 JPEG plus width and height. The two native methods rely on the library loaded in the
 * static block. OCR output is built by fetchBlocks, which calls getLineArray, and both call
 * getFrame.
 */
package com.zennomex.verifyimage;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.zennomex.verifyimage.util.LxImageHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class VerifyImageNativePlugin extends ReactContextBaseJavaModule {
    private ReactContext mReactContext;
    private String TAG = "VerifyImageNativePlugin";
    private String eventName = "LxsyCameraEvent";

    static {
        // Runs once when the class is initialised and binds opencvPreprocess and getClearness; if
        // the library cannot be found, an UnsatisfiedLinkError is thrown and the class cannot be
        // used.
        System.loadLibrary("verify_native-lib");
    }

    public VerifyImageNativePlugin(@Nullable ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
    }

    /**
     * Receives packed ARGB pixels in row-major order, width*height entries, as filled by
     * Bitmap.getPixels; the native code defines what the returned int means.
     */
    public native int opencvPreprocess(int[] buf, int width, int height);

    public native int getClearness(int[] buf, int width, int height);

    @NonNull
    @Override
    public String getName() {
        // JavaScript looks the module up under this exact name in NativeModules.
        return "VerifyImageNativePlugin";
    }

    @ReactMethod
    public void nv21ToImage(@Nullable ReadableMap imageData, Promise promise) {
        // Here "source" is base64 of a raw NV21 frame, not an encoded image; a 640x480 frame is
        // 640*480*3/2 = 460800 bytes. Width and height arrive as strings, so a non-numeric value
        // throws NumberFormatException.
        byte[] source = LxImageHelper.base64ToBytes(imageData.getString("source"));
        String width = imageData.getString("width");
        String height = imageData.getString("height");
        YuvImage previewImage = new YuvImage(source, ImageFormat.NV21, Integer.valueOf(width), Integer.valueOf(height), null);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The rectangle covers the whole frame and quality 100 is used, so the JPEG keeps the full
        // frame at the highest quality setting.
        previewImage.compressToJpeg(
                new Rect(0, 0, previewImage.getWidth(), previewImage.getHeight()), 100, os);
        String img = LxImageHelper.imageToBase64(os.toByteArray());
        WritableMap res = Arguments.createMap();
        res.putString("source", img);
        res.putInt("width", previewImage.getWidth());
        res.putInt("height", previewImage.getHeight());
        promise.resolve(res);
    }

    @ReactMethod
    public void rotate(@Nullable ReadableMap image, String angle, Promise promise) {
        String base64 = image.getString("source");
        // The angle arrives as a string of whole degrees; a value that is not an integer, such as
        // "90.5", throws NumberFormatException.
        int r = Integer.parseInt(angle);
        Bitmap sourceImg = LxImageHelper.base64ToBitmap(base64);
        Matrix matrix = new Matrix();
        matrix.postRotate(r);
        // With a matrix, createBitmap sizes the output to the bounds of the rotated image, so 90
        // degrees turns 640x480 into 480x640 and 45 degrees turns 100x100 into about 141x141;
        // filter false samples without smoothing.
        Bitmap previewBitmap = Bitmap.createBitmap(sourceImg, 0, 0, sourceImg.getWidth(), sourceImg.getHeight(), matrix, false);
        String img = LxImageHelper.bitmapToBase64(previewBitmap);
        WritableMap res = Arguments.createMap();
        res.putString("source", img);
        res.putInt("width", previewBitmap.getWidth());
        res.putInt("height", previewBitmap.getHeight());
        promise.resolve(res);
    }


    @ReactMethod
    public void cropImage(@Nullable ReadableMap image, Promise promise) {
        String base64 = image.getString("source");
        String path = image.getString("path");
        String x = image.getString("x");
        String y = image.getString("y");
        String width = image.getString("width");
        String height = image.getString("height");
        Bitmap sourceImg = null;
        // A non-empty base64 source takes precedence, and the path is read only when source is
        // null or empty.
        if (base64 != null && !base64.isEmpty()) {
            sourceImg = LxImageHelper.base64ToBitmap(base64);
        } else if (path != null && !path.isEmpty()) {
            sourceImg = LxImageHelper.pathToBitmap(path);
        }
        // Null here covers three cases: both inputs are empty, the file is missing, or the bytes
        // could not be decoded.
        if (sourceImg == null) {
            promise.reject("CROP_ERROR", "无法解码图片：source 和 path 均为空或无效");
            return;
        }
        // The string values are parsed as integers, and the rectangle must lie inside the source
        // with a positive size: for a 100-pixel-wide image, x=60 with width=50 reaches 110 and
        // createBitmap throws IllegalArgumentException.
        Bitmap previewBitmap = Bitmap.createBitmap(sourceImg, Integer.valueOf(x), Integer.valueOf(y), Integer.valueOf(width), Integer.valueOf(height));
        String img = LxImageHelper.bitmapToBase64(previewBitmap);
        WritableMap res = Arguments.createMap();
        res.putString("source", img);
        res.putInt("width", previewBitmap.getWidth());
        res.putInt("height", previewBitmap.getHeight());
        promise.resolve(res);
    }

    @ReactMethod
    public void unblurLevel(@Nullable ReadableMap image, Promise promise) {
        Bitmap sourceImg = LxImageHelper.base64ToBitmap(image.getString("source"));
        // One int per pixel, so a 1080x1920 image needs 2073600 ints, about 8 MB.
        int[] pixels = new int[sourceImg.getWidth() * sourceImg.getHeight()];
        // Offset 0 and stride equal to the width give a row-major array with no padding, which
        // matches the width and height passed to the native call.
        sourceImg.getPixels(pixels, 0, sourceImg.getWidth(), 0, 0, sourceImg.getWidth(), sourceImg.getHeight());
        int res = getClearness(pixels, sourceImg.getWidth(), sourceImg.getHeight());
        promise.resolve(res);
    }

    @ReactMethod
    public void preprocess(@Nullable ReadableMap image, Promise promise) {
        Bitmap sourceImg = LxImageHelper.base64ToBitmap(image.getString("source"));
        int[] pixels = new int[sourceImg.getWidth() * sourceImg.getHeight()];
        // load pixels into the array
        sourceImg.getPixels(pixels, 0, sourceImg.getWidth(), 0, 0, sourceImg.getWidth(), sourceImg.getHeight());
        int res = opencvPreprocess(pixels, sourceImg.getWidth(), sourceImg.getHeight());
        Log.d(TAG, "process:" + res);
        promise.resolve(res);
    }

    @ReactMethod
    public void scanOCR(@Nullable ReadableMap image, Promise promise) {
        Bitmap sourceImg = LxImageHelper.base64ToBitmap(image.getString("source"));
        WritableMap res = Arguments.createMap();
        // A new Latin-script recognizer is created on each call and closed in the finally block,
        // whether recognition succeeds or throws.
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        // Rotation 0 means the bitmap is treated as upright, so callers must rotate the image
        // beforehand if needed.
        Task<Text> result = recognizer.process(InputImage.fromBitmap(sourceImg, 0));
        try {
            // Tasks.await blocks until recognition finishes and must not be called on the main
            // thread; a failed task surfaces here as an exception.
            Text text = Tasks.await(result);
            res.putString("text", text.getText());
            res.putArray("blocks", fetchBlocks(text.getTextBlocks()));
            promise.resolve(res);
        } catch (Exception e) {
            promise.reject(e);
        } finally {
            recognizer.close();
        }
    }

    @ReactMethod
    public void saveImage(@Nullable ReadableMap image, String fileRoute, String fileName, Promise promise) {
        Bitmap sourceImg = LxImageHelper.base64ToBitmap(image.getString("source"));
        File dir = new File(fileRoute);
        if (!dir.exists()) {
            // mkdir creates only the last directory; if a parent is missing it returns false and
            // the write below fails.
            dir.mkdir();
        }
        File imageFile = new File(dir, fileName);
        try {
            // If the file already exists, createNewFile just returns false, and the stream below
            // truncates and overwrites it.
            imageFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(imageFile);
            // The image is always written as JPEG at quality 100, whatever extension fileName has.
            sourceImg.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            promise.reject(e);
            return;
        }
        promise.resolve(imageFile.getPath());
    }


    /**
     * Keeps ML Kit's block order; each entry holds the block text, its frame, and its lines.
     */
    private WritableArray fetchBlocks(@NonNull List<Text.TextBlock> blocks) {
        WritableArray out = Arguments.createArray();
        for (int i = 0; i < blocks.size(); i++) {
            Text.TextBlock block = blocks.get(i);
            WritableMap blockOut = Arguments.createMap();
            blockOut.putString("text", block.getText());
            blockOut.putMap("frame", this.getFrame(block.getBoundingBox()));
            blockOut.putArray("lines", getLineArray(block.getLines()));
            out.pushMap(blockOut);
        }
        return out;
    }

    /**
     * Goes one level below blocks; each line carries only its text and frame.
     */
    private WritableArray getLineArray(@NonNull List<Text.Line> lines) {
        WritableArray out = Arguments.createArray();
        for (int i = 0; i < lines.size(); i++) {
            Text.Line line = lines.get(i);
            WritableMap map = Arguments.createMap();
            map.putString("text", line.getText());
            map.putMap("frame", this.getFrame(line.getBoundingBox()));
            out.pushMap(map);
        }
        return out;
    }

    /**
     * x and y are the exact float centre, not the top-left corner: a Rect(10,20,15,30) gives
     * x=12.5, y=25.0, width 5, height 10, boundingCenterX 12, boundingCenterY 25. A null box
     * yields an empty map.
     */
    private WritableMap getFrame(Rect rect) {
        WritableMap out = Arguments.createMap();
        if (rect != null) {
            out.putDouble("x", rect.exactCenterX());
            out.putDouble("y", rect.exactCenterY());
            out.putInt("width", rect.width());
            out.putInt("height", rect.height());
            out.putInt("boundingCenterX", rect.centerX());
            out.putInt("boundingCenterY", rect.centerY());
        }
        return out;
    }

}
