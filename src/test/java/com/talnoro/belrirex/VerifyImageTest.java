/*
 * Robolectric tests for the image module VerifyImageNativePlugin and for the preVerifyImage frame
 * processor. Images go to the module as base64 under a map's source key, or as a file path for
 * cropImage. Numbers such as sizes, angles and crop rectangles are passed as strings. Results come
 * back as maps with a base64 source, which LxImageHelper decodes here so the tests can check sizes
 * and pixel colours. The frame-processor test builds mocked YUV camera images and checks the
 * upright JPEGs the plugin writes into numbered slots in the cache directory.
 */
package com.talnoro.belrirex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.mrousavy.camera.frameprocessors.Frame;
import com.mrousavy.camera.frameprocessors.FrameProcessorPlugin;
import com.mrousavy.camera.frameprocessors.VisionCameraProxy;
import com.zennomex.verifyimage.VerifyImageNativePlugin;
import com.zennomex.verifyimage.util.LxImageHelper;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;

import standin.JsHost;
import standin.JsPromise;

import static com.zennomex.verifyimage.util.LxImageHelper.bitmapToBase64;
import static com.talnoro.belrirex.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

@RunWith(RobolectricTestRunner.class)
public class VerifyImageTest {
    private JsHost js;
    private VerifyImageNativePlugin verify;

    @Before
    public void start() {
        js = TestSupport.startReactNative();
        verify = js.module("VerifyImageNativePlugin");
    }

    /**
     * Turns a resolved result map back into a bitmap by decoding its base64 source.
     */
    private static Bitmap decode(Object result) {
        return LxImageHelper.base64ToBitmap(((ReadableMap) result).getString("source"));
    }

    /**
     * Uses thresholds instead of an exact colour because pixels come back through re-encoding and
     * resampling.
     */
    private static boolean isRed(int pixel) {
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    @Test
    public void nv21ToImageKeepsSizeAndTones() throws Exception {
        // The luma plane's left 32 columns are 40 and its right 32 columns are 220. Chroma stays
        // at the neutral 128, so the output should be grey at those two levels.
        byte[] nv21 = new byte[64 * 32 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int i = 0; i < 64 * 32; i++) {
            nv21[i] = (byte) (i % 64 < 32 ? 40 : 220);
        }
        JavaOnlyMap frame = JavaOnlyMap.of("source", LxImageHelper.imageToBase64(nv21), "width", "64", "height", "32");
        Bitmap image = decode(call(p -> verify.nv21ToImage(frame, p)).value);
        assertEquals(64, image.getWidth());
        assertEquals(32, image.getHeight());
        // Green is compared within 6 to allow for rounding in the YUV-to-RGB conversion. Pixel (8,
        // 16) lies in the dark half and pixel (56, 16) in the light half.
        assertEquals(40, Color.green(image.getPixel(8, 16)), 6);
        assertEquals(220, Color.green(image.getPixel(56, 16)), 6);
    }

    @Test
    public void rotateTurnsClockwise() throws Exception {
        Bitmap source = TestSupport.filled(40, 20, Color.WHITE);
        new Canvas(source).drawBitmap(TestSupport.filled(10, 10, Color.RED), 0, 0, null);
        // A 40x20 image with a red 10x10 square at the top-left turns 90 degrees clockwise into a
        // 20x40 image. A point (x, y) moves to (19 - y, x), so the square covers columns 10 to 19
        // and rows 0 to 9. Pixel (15, 5) is red and pixel (5, 5) is not.
        Bitmap turned = decode(call(p -> verify.rotate(JavaOnlyMap.of("source", bitmapToBase64(source)), "90", p)).value);
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
        assertTrue(isRed(turned.getPixel(15, 5)));
        assertTrue(!isRed(turned.getPixel(5, 5)));
    }

    @Test
    public void cropImageFromSourceOrPath() throws Exception {
        // The image is red on its left half and blue on its right half. Cropping at x 20 with
        // width 20 must therefore give pure blue.
        Bitmap halves = TestSupport.filled(40, 40, Color.RED);
        new Canvas(halves).drawBitmap(TestSupport.filled(20, 40, Color.BLUE), 20, 0, null);
        String path = TestSupport.png(halves, new File(js.getCacheDir(), "halves.png")).getPath();
        // The same crop runs once from the base64 source with an empty path and once from the
        // saved PNG with an empty source. This covers both ways cropImage can find its image.
        for (JavaOnlyMap image : new JavaOnlyMap[] {
                JavaOnlyMap.of("source", bitmapToBase64(halves), "path", ""), JavaOnlyMap.of("source", "", "path", path)}) {
            image.merge(JavaOnlyMap.of("x", "20", "y", "0", "width", "20", "height", "40"));
            Bitmap crop = decode(call(p -> verify.cropImage(image, p)).value);
            assertEquals(20, crop.getWidth());
            assertTrue(Color.blue(crop.getPixel(2, 20)) > 200 && Color.red(crop.getPixel(2, 20)) < 60);
        }
        // With both source and path empty there is no image, and cropImage rejects with
        // CROP_ERROR.
        JavaOnlyMap neither = JavaOnlyMap.of("source", "", "path", "", "x", "0", "y", "0", "width", "1", "height", "1");
        assertEquals("CROP_ERROR", call(p -> verify.cropImage(neither, p)).code);
    }

    @Test
    public void unblurLevelScoresSharpOverBlurred() throws Exception {
        Bitmap sharp = TestSupport.label(320, 160, "AB 1234");
        int sharpLevel = (int) call(p -> verify.unblurLevel(JavaOnlyMap.of("source", bitmapToBase64(sharp)), p)).value;
        int blurLevel = (int) call(p -> verify.unblurLevel(JavaOnlyMap.of("source", bitmapToBase64(TestSupport.blurred(sharp))), p)).value;
        // Blurring by scaling to one eighth and back removes the sharp edges, and the score must
        // fall below half the sharp score. The message shows both numbers if the check fails.
        assertTrue(sharpLevel + " vs " + blurLevel, sharpLevel > 2 * blurLevel);
    }

    @Test
    public void preprocessFindsPrintOnlyWhereThereIsSome() throws Exception {
        String label = bitmapToBase64(TestSupport.label(320, 160, "AB 1234"));
        // A printed label must give a positive count, and a blank white image a count of zero or
        // less.
        assertTrue((int) call(p -> verify.preprocess(JavaOnlyMap.of("source", label), p)).value > 0);
        String blank = bitmapToBase64(TestSupport.filled(320, 160, Color.WHITE));
        assertTrue((int) call(p -> verify.preprocess(JavaOnlyMap.of("source", blank), p)).value <= 0);
    }

    @Test
    public void scanOcrReadsTheWordsWithTheirFrames() throws Exception {
        JavaOnlyMap image = JavaOnlyMap.of("source", bitmapToBase64(TestSupport.label(640, 200, "HELLO WORLD")));
        JsPromise promise = new JsPromise();
        // A one-element array lets the lambda keep the recognizer it created, so the test can
        // check it after the thread has finished.
        TextRecognizer[] recognizer = new TextRecognizer[1];
        // React Native calls module methods on its native-modules thread, never the main one.
        Thread nativeModules = new Thread(() -> {
            try (MockedStatic<TextRecognition> ocr = mockStatic(TextRecognition.class, CALLS_REAL_METHODS)) {
                // getClient still builds the real recognizer, wrapped in a mock that delegates to
                // it. Recognition runs for real, and the close() call can be verified afterwards.
                ocr.when(() -> TextRecognition.getClient(any())).thenAnswer(
                        get -> recognizer[0] = mock(TextRecognizer.class, delegatesTo(get.callRealMethod())));
                verify.scanOCR(image, promise);
            }
        });
        nativeModules.start();
        nativeModules.join();
        ReadableMap result = (ReadableMap) promise.await().value;
        // The module must close the recognizer once it has a result.
        Mockito.verify(recognizer[0]).close();
        assertEquals("HELLO WORLD", result.getString("text"));
        ReadableMap line = result.getArray("blocks").getMap(0).getArray("lines").getMap(0);
        assertEquals("HELLO WORLD", line.getString("text"));
        ReadableMap frame = line.getMap("frame");
        assertTrue(frame.getInt("width") > 200 && frame.getInt("height") > 20);
        // The frame's x and y hold the centre of the bounding box, so they match boundingCenterX
        // and boundingCenterY within one pixel.
        assertEquals(frame.getDouble("x"), frame.getInt("boundingCenterX"), 1);
        assertEquals(frame.getDouble("y"), frame.getInt("boundingCenterY"), 1);
    }

    @Test
    public void saveImageWritesTheJpeg() throws Exception {
        String dir = new File(js.getCacheDir(), "saved").getPath();
        JavaOnlyMap image = JavaOnlyMap.of("source", bitmapToBase64(TestSupport.filled(30, 20, Color.GREEN)));
        String path = (String) call(p -> verify.saveImage(image, dir, "label.jpg", p)).value;
        // saveImage writes name into dir and resolves with the joined path. The 30-pixel width
        // read back confirms the file is the given image.
        assertEquals(dir + "/label.jpg", path);
        assertEquals(30, BitmapFactory.decodeFile(path).getWidth());
        // A target directory under parents that do not exist makes the promise reject.
        assertTrue(call(p -> verify.saveImage(image, dir + "/no/parent", "label.jpg", p)).rejected);
    }

    /**
     * Builds a mocked YUV_420_888 camera image of the bitmap. The Y buffer begins with the
     * bitmap's luma, taken from its NV21 bytes with a row stride equal to the width. U and V are
     * quarter-size planes filled with neutral 128, and the image info reports a rotation of 90
     * degrees.
     */
    private static ImageProxy cameraImage(Bitmap bitmap) {
        byte[] neutral = new byte[bitmap.getWidth() * bitmap.getHeight() / 4];
        Arrays.fill(neutral, (byte) 128);
        Image.Plane[] planes = {plane(TestSupport.nv21(bitmap), bitmap.getWidth()),
                plane(neutral, bitmap.getWidth() / 2), plane(neutral, bitmap.getWidth() / 2)};
        Image image = mock(Image.class);
        when(image.getFormat()).thenReturn(ImageFormat.YUV_420_888);
        when(image.getWidth()).thenReturn(bitmap.getWidth());
        when(image.getHeight()).thenReturn(bitmap.getHeight());
        when(image.getPlanes()).thenReturn(planes);
        ImageInfo info = mock(ImageInfo.class);
        when(info.getRotationDegrees()).thenReturn(90);
        ImageProxy proxy = mock(ImageProxy.class);
        when(proxy.getImage()).thenReturn(image);
        when(proxy.getImageInfo()).thenReturn(info);
        return proxy;
    }

    /**
     * A pixel stride of 1 means the samples in each plane are packed with no gap between them.
     */
    private static Image.Plane plane(byte[] data, int rowStride) {
        Image.Plane plane = mock(Image.Plane.class);
        when(plane.getBuffer()).thenReturn(ByteBuffer.wrap(data));
        when(plane.getRowStride()).thenReturn(rowStride);
        when(plane.getPixelStride()).thenReturn(1);
        return plane;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void preVerifyImageWritesFramesToEightRotatingSlots() {
        FrameProcessorPlugin plugin = new VisionCameraProxy().initFrameProcessorPlugin("preVerifyImage", null);
        Bitmap label = TestSupport.label(64, 32, "AB");
        String first = null;
        for (int i = 0; i < 9; i++) {
            Map<String, Object> result = (Map<String, Object>) plugin.callback(new Frame(cameraImage(label)), null);
            assertEquals("64", result.get("width"));
            assertEquals("32", result.get("height"));
            String path = (String) result.get("path");
            // The slot is the frame index modulo 8, so the ninth frame (i = 8) writes
            // ai_frame_0.jpg again.
            assertTrue(path.endsWith("/ai_frame_" + i % 8 + ".jpg"));
            if (i == 0) {
                first = path;
            }
            Bitmap upright = BitmapFactory.decodeFile(path);
            assertEquals(32, upright.getWidth());
            assertEquals(64, upright.getHeight());
        }
        // The first frame's path is the cache-directory slot 0 file, the same file the ninth frame
        // overwrote.
        assertEquals(first, new File(js.getCacheDir(), "ai_frame_0.jpg").getPath());

        // A proxy with no image gives null, and so does a frame whose reference count has already
        // been released.
        assertNull(plugin.callback(new Frame(mock(ImageProxy.class)), null));
        Frame released = new Frame(cameraImage(label));
        released.decrementRefCount();
        assertNull(plugin.callback(released, null));
    }
}
