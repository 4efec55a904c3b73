/*
 * Tests the AIModelManager module under Robolectric against two small ONNX models in
 * src/test/data. Each test starts React Native afresh, takes the module and the cache directory
 * for its images, and reads results and error codes through TestSupport.call. The module runs its
 * work on its own HandlerThread, reached by reflection through the onnxThread field, so some tests
 * idle that looper or block it to control order. The checks cover preprocessing arithmetic, model
 * loading, letterboxed detection, inference with both models, tensor cleanup, unloading and
 * destruction.
 */
package com.talnoro.belrirex;

import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;

import ai.onnxruntime.OnnxTensorLike;
import ai.onnxruntime.OrtSession;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.talnoro.belrirex.aimodel.AIModelManagerModule;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.JsHost;
import standin.JsPromise;

import static com.talnoro.belrirex.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.spy;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AIModelManagerTest {
    /**
     * Relative to the working directory in which the tests run.
     */
    private static final String MODEL_3D = new File("src/test/data/model_3d.onnx").getAbsolutePath();
    private static final String MODEL_1D = new File("src/test/data/model_1d.onnx").getAbsolutePath();
    private AIModelManagerModule ai;
    private File dir;

    @Before
    public void start() {
        JsHost js = TestSupport.startReactNative();
        ai = js.module("AIModelManager");
        dir = js.getCacheDir();
    }

    /** Waits until the ONNX worker has nothing left to run. */
    private void idleWorker() {
        // The thread comes from the private onnxThread field, so renaming that field breaks this
        // helper.
        shadowOf(((HandlerThread) ReflectionHelpers.getField(ai, "onnxThread")).getLooper()).idle();
    }

    private String image(int width, int height, int color) throws Exception {
        // Every image is written to the same img.png, so each call overwrites the previous image.
        return TestSupport.png(TestSupport.filled(width, height, color), new File(dir, "img.png")).getPath();
    }

    @Test
    public void preprocessImageNormalisesPlanarRgb() throws Exception {
        String red = image(50, 40, Color.RED);
        ReadableArray data = (ReadableArray) call(p -> ai.preprocessImage(red, p)).value;
        // A 50 by 40 image still yields 3 * 320 * 320 = 307200 values, so the input is scaled to
        // 320 by 320 and laid out as a red plane, then green, then blue, each 102400 long.
        assertEquals(307200, data.size());
        // A red pixel has red 1, green 0 and blue 0, each normalised as (value - mean) / std. The
        // first red value is (1 - 0.485) / 0.229, green starts at index 102400, and the last blue
        // value is at 307199.
        assertEquals((1 - 0.485) / 0.229, data.getDouble(0), 1e-4);
        assertEquals((0 - 0.456) / 0.224, data.getDouble(102400), 1e-4);
        assertEquals((0 - 0.406) / 0.225, data.getDouble(307199), 1e-4);

        // A missing file and a file that is not an image fail with different codes.
        assertEquals("FILE_NOT_FOUND", call(p -> ai.preprocessImage(dir + "/missing.png", p)).code);
        File text = new File(dir, "not-an-image.png");
        Files.writeString(text.toPath(), "text");
        assertEquals("DECODE_FAILED", call(p -> ai.preprocessImage(text.getPath(), p)).code);
    }

    @Test
    public void loadModelLoadsOnlyRealModels() throws Exception {
        assertEquals("MODEL_NOT_FOUND", call(p -> ai.loadModel(dir + "/missing.onnx", p)).code);
        File broken = new File(dir, "broken.onnx");
        Files.writeString(broken.toPath(), "no model");
        assertEquals("MODEL_LOAD_ERROR", call(p -> ai.loadModel(broken.getPath(), p)).code);
        // A failed load leaves no model loaded.
        assertEquals(false, call(ai::isModelLoaded).value);

        assertEquals(true, call(p -> ai.loadModel(MODEL_3D, p)).value);
        assertEquals(true, call(ai::isModelLoaded).value);
    }

    @Test
    public void detectImageLetterboxesAndFlattensTheOutput() throws Exception {
        String white = image(640, 480, Color.WHITE);
        // detectImage is refused before any model has been loaded.
        assertEquals("MODEL_NOT_LOADED", call(p -> ai.detectImage(white, p)).code);
        call(p -> ai.loadModel(MODEL_3D, p));

        ReadableMap result = (ReadableMap) call(p -> ai.detectImage(white, p)).value;
        // origWidth and origHeight give the image's size before letterboxing.
        assertEquals(640, result.getInt("origWidth"));
        assertEquals(480, result.getInt("origHeight"));
        ReadableArray data = result.getArray("data");
        assertEquals(6, data.size());
        // Each value is the mean of half a plane: 160 rows, 40 of them padding at 0, the rest 1.0.
        for (int i = 0; i < 6; i++) {
            assertEquals(0.75, data.getDouble(i), 1e-4);
        }
        // The worker clears its busy flag just after it settles a promise.
        idleWorker();
        // During detection a missing image reports PREPROCESS_ERROR, not the FILE_NOT_FOUND that
        // preprocessImage gives on its own.
        assertEquals("PREPROCESS_ERROR", call(p -> ai.detectImage(dir + "/missing.png", p)).code);
    }

    /**
     * 307200 values arranged as three 320 by 320 planes filled with 1, 0.5 and 0.
     */
    private static JavaOnlyArray planes() {
        JavaOnlyArray input = new JavaOnlyArray();
        for (int i = 0; i < 307200; i++) {
            input.pushDouble(i < 102400 ? 1 : i < 204800 ? 0.5 : 0);
        }
        return input;
    }

    @Test
    public void inferRunsOneAndThreeDimensionalModels() throws Exception {
        JavaOnlyArray input = planes();
        assertEquals("MODEL_NOT_LOADED", call(p -> ai.infer(input, p)).code);
        call(p -> ai.loadModel(MODEL_1D, p));
        ReadableArray output = (ReadableArray) call(p -> ai.infer(input, p)).value;
        // The one-dimensional model gives one value per plane, equal to each plane's constant.
        assertEquals(3, output.size());
        assertEquals(1, output.getDouble(0), 1e-5);
        assertEquals(0.5, output.getDouble(1), 1e-5);
        assertEquals(0, output.getDouble(2), 1e-5);

        // Loading a second model while one is loaded replaces it, and infer then uses the new one.
        call(p -> ai.loadModel(MODEL_3D, p));
        output = (ReadableArray) call(p -> ai.infer(input, p)).value;
        // Per channel, the means of the plane's two halves.
        assertEquals("[1.0, 1.0, 0.5, 0.5, 0.0, 0.0]", output.toArrayList().toString());
    }

    @Test
    public void detectionAndInferenceFreeTheirTensors() throws Exception {
        String white = image(8, 8, Color.WHITE);
        call(p -> ai.loadModel(MODEL_3D, p));
        // The loaded session is wrapped in a Mockito spy and written back to its field. Each run
        // then records its input tensors and its first output.
        OrtSession session = spy((OrtSession) ReflectionHelpers.getField(ai, "ortSession"));
        List<OnnxTensorLike> used = new ArrayList<>();
        doAnswer(run -> {
            used.addAll(run.<Map<String, OnnxTensorLike>>getArgument(0).values());
            OrtSession.Result result = (OrtSession.Result) run.callRealMethod();
            used.add((OnnxTensorLike) result.get(0));
            return result;
        }).when(session).run(anyMap());
        ReflectionHelpers.setField(ai, "ortSession", session);
        call(p -> ai.detectImage(white, p));
        call(p -> ai.infer(planes(), p));
        // infer frees them just after it settles its promise.
        idleWorker();
        // Two runs with one input and one output each make 4 tensors, and every one of them must
        // be closed.
        assertEquals(4, used.size());
        assertTrue(used.stream().allMatch(OnnxTensorLike::isClosed));
    }

    @Test
    public void unloadModelStopsDetectionAndInference() throws Exception {
        String white = image(8, 8, Color.WHITE);
        call(p -> ai.loadModel(MODEL_3D, p));
        // A detection already queued on the busy worker runs before the unload.
        CountDownLatch busy = new CountDownLatch(1);
        // A task posted first blocks the worker on the latch, so detectImage and unloadModel queue
        // behind it in that order.
        ReflectionHelpers.<Handler>callInstanceMethod(ai, "getOnnxHandler").post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        JsPromise detection = new JsPromise();
        ai.detectImage(white, detection);
        JsPromise unload = new JsPromise();
        ai.unloadModel(unload);
        // Releasing the latch lets the queued detection run while the model is still loaded, and
        // the unload runs after it.
        busy.countDown();
        assertTrue(detection.await().value instanceof ReadableMap);
        assertEquals(true, unload.await().value);
        // Unloading again with nothing loaded still resolves true.
        assertEquals(true, call(ai::unloadModel).value);
        assertEquals(true, call(ai::unloadModel).value);
        assertEquals(false, call(ai::isModelLoaded).value);
        assertEquals("MODEL_NOT_LOADED", call(p -> ai.detectImage(white, p)).code);
        // infer checks for a model before it looks at its input, so even an empty array gets
        // MODEL_NOT_LOADED.
        assertEquals("MODEL_NOT_LOADED", call(p -> ai.infer(new JavaOnlyArray(), p)).code);
    }

    @Test
    public void destroyClosesEverythingAndALaterLoadStartsAfresh() throws Exception {
        String white = image(8, 8, Color.WHITE);
        call(p -> ai.loadModel(MODEL_3D, p));
        // The thread is read before destroy so that it can be joined afterwards.
        Thread worker = ReflectionHelpers.getField(ai, "onnxThread");
        ai.onCatalystInstanceDestroy();
        // Waits up to 5 seconds. isAlive being false then shows that destroy ended the worker
        // thread.
        worker.join(5000);
        assertFalse(worker.isAlive());

        // Both a load and a detection still succeed after destroy.
        JsPromise reload = call(p -> ai.loadModel(MODEL_1D, p));
        assertEquals(true, reload.value);
        assertTrue(call(p -> ai.detectImage(white, p)).value instanceof ReadableMap);
    }
}
