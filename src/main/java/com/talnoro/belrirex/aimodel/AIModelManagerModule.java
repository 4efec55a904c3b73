/*
 * Runs an ONNX model on Android for React Native callers, taking an image file path or ready-made
 * floats and answering through promises. An image is decoded, reduced to a 1x3x320x320
 * channel-planar float array and passed to an ONNX Runtime session, and the flattened first output
 * goes back to JavaScript. loadModel, detectImage, infer and unloadModel post their work to one
 * lazily started worker thread, so session creation, inference and closing run one at a time in
 * posting order. preprocessImage runs on the calling thread and never touches the session. The
 * environment, session and the two flags are shared; a model must load before detectImage or infer
 * succeed, and onCatalystInstanceDestroy closes everything and stops the worker.
 */
package com.talnoro.belrirex.aimodel;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * AI模型管理模块 - ONNX Runtime 版本
 *
 * 功能：
 * - preprocessImage: 图像预处理，输出 NCHW [1,3,320,320]
 * - loadModel: 加载 ONNX 模型
 * - detectImage: 一站式检测（预处理 + 推理）
 * - infer: 直接推理
 * - unloadModel: 卸载模型
 *
 * 线程架构：
 * - loadModel / detectImage / infer 均在后台 HandlerThread 执行
 * - 避免阻塞 RN main 线程，导致 UI 卡顿
 *
 * detectionPending: 检测并发防护标志，仅阻止重复检测请求
 * 不用于控制模型加载（loadModel 始终执行）
 *
 * React 实例销毁时由 onCatalystInstanceDestroy 清理资源
 */
public class AIModelManagerModule extends ReactContextBaseJavaModule {

    private static final String TAG = "AIModelManagerModule";

    // ONNX Runtime 环境（单例）
    private OrtEnvironment ortEnvironment;
    /**
     * Set by loadModel and closed by unloadModel, by a later loadModel or by
     * onCatalystInstanceDestroy; detectImage and infer read it on the worker.
     */
    private OrtSession ortSession;
    /**
     * Becomes true only after createSession returns; every path that drops or fails a session sets
     * it back to false.
     */
    private boolean isModelLoaded = false;
    // 检测并发防护标志
    private boolean detectionPending = false;

    // 单线程 Handler，确保 ONNX 操作串行化（避免 Session 并发问题）
    private HandlerThread onnxThread;
    /**
     * Bound to the worker's looper, so posted runnables run in the order they were posted and
     * never overlap.
     */
    private Handler onnxHandler;

    public AIModelManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * 获取 onnxHandler（单例模式，确保 ONNX 操作串行化）
     */
    private synchronized Handler getOnnxHandler() {
        // Synchronized so two first callers cannot start two workers; the thread is created again
        // after onCatalystInstanceDestroy clears onnxThread.
        if (onnxThread == null) {
            onnxThread = new HandlerThread("ONNX-Worker");
            onnxThread.start();
            onnxHandler = new Handler(onnxThread.getLooper());
        }
        return onnxHandler;
    }

    @Override
    public String getName() {
        // JavaScript reaches the module through NativeModules under this name.
        return "AIModelManager";
    }

    /**
     * preprocessImage 预处理结果（内部使用）
     */
    private static class PreprocessResult {
        /**
         * Channel-planar floats of length 3*320*320; origWidth and origHeight are the decoded
         * image size before letterboxing.
         */
        float[] data;
        int origWidth;
        int origHeight;
        PreprocessResult(float[] data, int origWidth, int origHeight) {
            this.data = data;
            this.origWidth = origWidth;
            this.origHeight = origHeight;
        }
    }

    /**
     * 图像预处理（单独调用）
     * - 按均值/标准差归一化
     * - 输入尺寸：320x320
     * - 格式：NCHW [1,3,320,320]
     *
     * 注意：单独调用时返回压平的一维数组
     * detectImage 内部使用 preprocessImageInternal 返回结构化结果
     */
    @ReactMethod
    public void preprocessImage(String imageUri, Promise promise) {
        // Runs on the thread that invoked the method, not on the ONNX worker, and needs no loaded
        // model.
        try {
            Log.d(TAG, "开始预处理图像: " + imageUri);

            // imageUri is used as a plain filesystem path, so a value with a URI scheme fails the
            // exists check and is rejected as FILE_NOT_FOUND.
            File imgFile = new File(imageUri);
            if (!imgFile.exists()) {
                promise.reject("FILE_NOT_FOUND", "图像文件不存在: " + imageUri);
                return;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Keeps BitmapFactory from scaling the decoded bitmap for screen density, so the
            // bitmap has the file's own pixel size.
            options.inScaled = false;
            Bitmap original = BitmapFactory.decodeFile(imageUri, options);

            if (original == null) {
                promise.reject("DECODE_FAILED", "图像解码失败");
                return;
            }

            int targetSize = 320;
            // Stretches to 320x320 whatever the aspect ratio, with filtering. detectImage instead
            // letterboxes, so the two paths produce different arrays for the same file.
            Bitmap scaled = Bitmap.createScaledBitmap(original, targetSize, targetSize, true);
            original.recycle();

            Bitmap scaledCopy = scaled.copy(Bitmap.Config.ARGB_8888, false);
            // Each bitmap is recycled as soon as the one made from it exists, so no more than two
            // are held at a time.
            scaled.recycle();

            // 3 channels of 320*320 give 307,200 floats.
            float[] data = new float[1 * 3 * targetSize * targetSize];

            int[] pixels = new int[targetSize * targetSize];
            scaledCopy.getPixels(pixels, 0, targetSize, 0, 0, targetSize, targetSize);
            scaledCopy.recycle();

            // Per-channel mean and standard deviation. A red byte of 255 becomes (1.0 - 0.485) /
            // 0.229 ≈ 2.249, and 0 becomes -0.485 / 0.229 ≈ -2.118.
            float meanR = 0.485f, meanG = 0.456f, meanB = 0.406f;
            float stdR = 0.229f, stdG = 0.224f, stdB = 0.225f;

            // The loops visit channel, then row, then column, so idx equals c*102400 + h*320 + w:
            // the whole red plane, then green, then blue.
            int idx = 0;
            for (int c = 0; c < 3; c++) {
                for (int h = 0; h < targetSize; h++) {
                    for (int w = 0; w < targetSize; w++) {
                        int pixel = pixels[h * targetSize + w];
                        float r, g, b;
                        if (c == 0) {
                            // The packed pixel is 0xAARRGGBB; shifts of 16, 8 and 0 pick red,
                            // green and blue, and alpha is ignored.
                            r = (pixel >> 16) & 0xFF;  // int 强转 float
                            r = (r / 255.0f - meanR) / stdR;
                            data[idx++] = r;
                        } else if (c == 1) {
                            g = (pixel >> 8) & 0xFF;
                            g = (g / 255.0f - meanG) / stdG;
                            data[idx++] = g;
                        } else {
                            b = pixel & 0xFF;
                            b = (b / 255.0f - meanB) / stdB;
                            data[idx++] = b;
                        }
                    }
                }
            }

            // All 307,200 values cross the bridge one double at a time.
            WritableArray array = Arguments.createArray();
            for (int i = 0; i < data.length; i++) {
                array.pushDouble(data[i]);
            }

            Log.d(TAG, "图像预处理完成, 数据大小: " + data.length);
            promise.resolve(array);

        } catch (Exception e) {
            Log.e(TAG, "图像预处理失败", e);
            // Every return above settles the promise exactly once; exceptions from decoding,
            // scaling or copying land here.
            promise.reject("PREPROCESS_ERROR", "图像预处理失败: " + e.getMessage(), e);
        }
    }

    /**
     * 加载 ONNX 模型（后台线程执行）
     *
     * 优化：
     * 1. 异步加载，不阻塞 UI 线程
     * 2. 启用 BASIC_OPT 图优化级别
     */

    @ReactMethod
    public void loadModel(String modelPath, Promise promise) {
        Log.d(TAG, "开始加载模型: " + modelPath);

        // Checked on the calling thread, so a missing file is rejected without posting anything to
        // the worker.
        File modelFile = new File(modelPath);
        if (!modelFile.exists()) {
            promise.reject("MODEL_NOT_FOUND", "模型文件不存在: " + modelPath);
            return;
        }

        // 后台线程执行模型加载，避免阻塞 RN main 线程
        getOnnxHandler().post(() -> {
            try {
                // 初始化 ONNX 环境（单例）
                if (ortEnvironment == null) {
                    // Created once and kept for later loads; onCatalystInstanceDestroy sets it to
                    // null, after which the next load creates it again.
                    long t2 = System.currentTimeMillis();
                    ortEnvironment = OrtEnvironment.getEnvironment();
                    Log.d(TAG, "OrtEnvironment 初始化耗时: " + (System.currentTimeMillis() - t2) + "ms");
                }

                Log.d(TAG, "后台线程开始创建ONNX Session...");
                long t3 = System.currentTimeMillis();
                // 创建 Session（耗时操作，后台执行）
                OrtSession.SessionOptions options = new OrtSession.SessionOptions();
                // 启用 BASIC_OPT 图优化
                options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.BASIC_OPT);

                // The session becomes visible to detectImage and infer only after creation
                // succeeds. isModelLoaded is set after it, and a session it replaces is closed.
                OrtSession previous = ortSession;
                ortSession = ortEnvironment.createSession(modelPath, options);
                isModelLoaded = true;
                if (previous != null) {
                    previous.close();
                }

                long loadTime = System.currentTimeMillis() - t3;
                Log.d(TAG, "模型加载成功, 耗时: " + loadTime + "ms");

                // 输出模型信息
                Set<String> inputNames = ortSession.getInputNames();
                Set<String> outputNames = ortSession.getOutputNames();
                Log.d(TAG, "输入名称: " + inputNames.toString());
                Log.d(TAG, "输出名称: " + outputNames.toString());

                // Resolves only after the new session is in place, so detectImage calls posted
                // after this resolves see the new model.
                promise.resolve(true);

            } catch (OrtException e) {
                Log.e(TAG, "模型加载失败: " + e.getMessage());
                // The session that was in place before stays in ortSession but is no longer used,
                // because detectImage and infer require isModelLoaded; the next successful load
                // closes it.
                isModelLoaded = false;
                promise.reject("MODEL_LOAD_ERROR", "模型加载失败: " + e.getMessage(), e);
            } catch (Exception e) {
                Log.e(TAG, "模型加载异常: " + e.getMessage());
                isModelLoaded = false;
                promise.reject("MODEL_LOAD_EXCEPTION", "模型加载异常: " + e.getMessage(), e);
            }
        });
    }

    /**
     * 一站式检测（预处理 + 推理）
     *
     * 优化：
     * 1. 图像只解码一次（preprocessImageInternal 同时返回原始图像尺寸）
     * 2. 后台线程执行，不阻塞 RN main 线程
     * 3. detectionPending 标志防止重复检测请求
     */
    @ReactMethod
    public void detectImage(String imageUri, Promise promise) {
        // Checked first on the calling thread to reject at once, and again on the worker, because
        // an unloadModel or a failed loadModel posted earlier may run before this task.
        if (!isModelLoaded || ortSession == null) {
            promise.reject("MODEL_NOT_LOADED", "模型未加载");
            return;
        }

        // 检测并发防护（仅阻止重复检测，不修改 isModelLoaded）
        if (detectionPending) {
            Log.d(TAG, "检测正在进行中，跳过重复请求");
            promise.reject("DETECTION_BUSY", "检测正在进行中");
            return;
        }
        // Set on the calling thread and cleared in the worker's finally, so only one detection is
        // queued or running at a time and a second call gets DETECTION_BUSY. infer neither checks
        // nor sets it.
        detectionPending = true;

        // 所有 ONNX 操作在后台线程执行，避免阻塞 RN main 线程
        getOnnxHandler().post(() -> {
            try {
                // Returning here still runs the finally block, which clears detectionPending.
                if (!isModelLoaded || ortSession == null) {
                    promise.reject("MODEL_NOT_LOADED", "模型已被卸载");
                    return;
                }

                long totalStart = System.currentTimeMillis();
                Log.d(TAG, "=== 一站式检测开始: " + imageUri + " ===");

                // Step 1: 预处理（内部只解码一次）
                long t1 = System.currentTimeMillis();
                // Null covers a missing file, a failed decode or any exception inside; the cause
                // is only logged, so JavaScript sees PREPROCESS_ERROR in each case.
                PreprocessResult preprocessResult = preprocessImageInternal(imageUri);
                if (preprocessResult == null) {
                    promise.reject("PREPROCESS_ERROR", "图像预处理失败");
                    return;
                }
                float[] preprocessedData = preprocessResult.data;
                int realWidth = preprocessResult.origWidth;
                int realHeight = preprocessResult.origHeight;
                long preprocessTime = System.currentTimeMillis() - t1;
                Log.d(TAG, "[耗时] 预处理: " + preprocessTime + "ms");

                // Step 2: 推理
                long t2 = System.currentTimeMillis();
                // Null comes from an OrtException or an output that is neither float[] nor
                // float[][][]; other exceptions reach the catch below as DETECT_ERROR.
                float[] outputArray = runInference(preprocessedData);
                if (outputArray == null) {
                    promise.reject("INFERENCE_ERROR", "推理执行失败");
                    return;
                }
                long inferenceTime = System.currentTimeMillis() - t2;
                Log.d(TAG, "[耗时] 推理: " + inferenceTime + "ms");

                // Step 3: 输出（NaN / Infinity 替换为 0）
                WritableArray array = Arguments.createArray();
                for (int i = 0; i < outputArray.length; i++) {
                    // JavaScript receives only finite numbers; any NaN or infinity becomes 0.
                    if (Float.isNaN(outputArray[i]) || Float.isInfinite(outputArray[i])) {
                        array.pushDouble(0.0);
                    } else {
                        array.pushDouble(outputArray[i]);
                    }
                }

                // Step 4: 构建结果（data + 真实图像尺寸）
                WritableMap result = Arguments.createMap();
                result.putArray("data", array);
                // These are the decoded image's size, not 320: a 640x480 photo reports 640 and
                // 480.
                result.putInt("origWidth", realWidth);
                result.putInt("origHeight", realHeight);

                long totalTime = System.currentTimeMillis() - totalStart;
                Log.d(TAG, "=== 一站式检测完成, 总耗时: " + totalTime + "ms (预处理" + preprocessTime + "ms + 推理" + inferenceTime + "ms), 真实尺寸: " + realWidth + "x" + realHeight + " ===");

                promise.resolve(result);

            } catch (Exception e) {
                Log.e(TAG, "一站式检测失败", e);
                promise.reject("DETECT_ERROR", "检测失败: " + e.getMessage(), e);
            } finally {
                // Runs on every path, including the early returns and the catch, so one failed
                // detection does not block later ones.
                detectionPending = false;
            }
        });
    }

    /**
     * 内部图像预处理，供 detectImage 使用
     * 返回 PreprocessResult（压平的一维数组 + 真实图像尺寸）
     * 仅解码一次图像，避免重复解码
     */
    private PreprocessResult preprocessImageInternal(String imageUri) {
        long startTime = System.currentTimeMillis();
        try {
            File imgFile = new File(imageUri);
            if (!imgFile.exists()) {
                Log.e(TAG, "图像文件不存在: " + imageUri);
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap original = BitmapFactory.decodeFile(imageUri, options);
            if (original == null) {
                Log.e(TAG, "图像解码失败");
                return null;
            }

            // 复制为 ARGB_8888 格式
            Bitmap argbOriginal = original.copy(Bitmap.Config.ARGB_8888, false);
            // The original is recycled once the ARGB_8888 copy exists; the dimensions below come
            // from the copy.
            original.recycle();

            int origWidth = argbOriginal.getWidth();
            int origHeight = argbOriginal.getHeight();

            // 一次性提取所有像素到内存（替代逐像素 getPixel）
            int[] pixelArray = new int[origWidth * origHeight];
            // All pixels are read at once, one int each; a 4000x3000 image takes 12,000,000 ints
            // before the bitmap is recycled.
            argbOriginal.getPixels(pixelArray, 0, origWidth, 0, 0, origWidth, origHeight);
            argbOriginal.recycle();
            Log.d(TAG, "原始图像: " + origWidth + "x" + origHeight);

            int targetSize = 320;
            // The scale fits the longer side into 320. For 640x480: scale = min(0.5, 0.667) = 0.5,
            // giving 320x240, padX = 0 and padY = 40.
            float scale = Math.min((float) targetSize / origWidth, (float) targetSize / origHeight);
            int scaledWidth = (int) (origWidth * scale);
            int scaledHeight = (int) (origHeight * scale);
            // Integer division floors, so when the leftover is odd the extra padded row or column
            // falls at the bottom or right.
            int padX = (targetSize - scaledWidth) / 2;
            int padY = (targetSize - scaledHeight) / 2;

            Log.d(TAG, String.format("预处理: %dx%d → scale=%.4f → %dx%d → offset(%d,%d)",
                origWidth, origHeight, scale, scaledWidth, scaledHeight, padX, padY));

            float[] data = new float[1 * 3 * targetSize * targetSize];

            // NCHW 格式: [1, 3, 320, 320]，等比缩放后居中，其余区域填充
            int idx = 0;
            for (int c = 0; c < 3; c++) {
                for (int y = 0; y < targetSize; y++) {
                    for (int x = 0; x < targetSize; x++) {
                        // Pixels outside the scaled image are 0 in all three channels; in the
                        // 640x480 example, rows 0–39 and 280–319.
                        if (x < padX || x >= padX + scaledWidth || y < padY || y >= padY + scaledHeight) {
                            data[idx++] = 0f;  // 填充区域为黑色
                            continue;
                        }

                        // Maps each output pixel back to the source by dividing by the scale and
                        // truncating, so it takes one source pixel with no blending. With scale
                        // 0.5 and padY 40, y = 41 reads source row 2.
                        int srcX = (int) ((x - padX) / scale);
                        int srcY = (int) ((y - padY) / scale);

                        // 从预提取的 pixelArray 读取像素（最近邻采样）
                        int srcIdx = srcY * origWidth + srcX;
                        int color = pixelArray[srcIdx];

                        float r, g, b;
                        if (c == 0) {
                            r = (color >> 16) & 0xFF;
                            // Scales each byte to [0, 1] with no mean or standard deviation,
                            // unlike preprocessImage: 255 becomes 1.0 and 128 about 0.502.
                            data[idx++] = r * (1.0f / 255.0f);
                        } else if (c == 1) {
                            g = (color >> 8) & 0xFF;
                            data[idx++] = g * (1.0f / 255.0f);
                        } else {
                            b = color & 0xFF;
                            data[idx++] = b * (1.0f / 255.0f);
                        }
                    }
                }
            }
            // Measures decoding and filling only; the statistics pass below is not counted.
            long elapsed = System.currentTimeMillis() - startTime;

            // 数据统计（便于调试）
            float minVal = Float.MAX_VALUE, maxVal = -Float.MAX_VALUE, sum = 0f;
            int nanCount = 0;
            // The figures only feed the log line. Every value here is either 0 or a byte divided
            // by 255, so nanCount stays 0 and the range lies within [0, 1].
            for (int i = 0; i < data.length; i++) {
                if (Float.isNaN(data[i])) {
                    nanCount++;
                } else {
                    sum += data[i];
                    if (data[i] < minVal) minVal = data[i];
                    if (data[i] > maxVal) maxVal = data[i];
                }
            }
            Log.d(TAG, String.format("预处理完成, 耗时: %dms, 大小: %d, 范围: [%.4f, %.4f], 均值: %.4f, NaN: %d",
                elapsed, data.length, minVal, maxVal, sum / (data.length - nanCount), nanCount));

            // 返回预处理结果（用于 detectImage 输出），含真实图像尺寸
            return new PreprocessResult(data, origWidth, origHeight);

        } catch (Exception e) {
            // Any exception becomes null, and detectImage then reports PREPROCESS_ERROR.
            Log.e(TAG, "内部预处理失败", e);
            return null;
        }
    }

    /**
     * 内部推理执行
     * 将预处理数据送入 ONNX 模型执行推理，返回 ONNX 原始输出
     *
     * 支持的输出类型：
     * - float[]: 一维数组
     * - float[][][]: 三维数组，取第一个批次展平
     */
    private float[] runInference(float[] preprocessedData) {
        long startTime = System.currentTimeMillis();
        // Both start as null so the finally block closes only what was actually created.
        OnnxTensor inputTensor = null;
        OrtSession.Result result = null;
        try {
            // 构建输入张量 [1, 3, 320, 320]
            long[] inputShape = {1, 3, 320, 320};
            // FloatBuffer.wrap does not copy the Java array. With a shape fixed at 1x3x320x320,
            // the array must hold 307,200 floats.
            inputTensor = OnnxTensor.createTensor(
                ortEnvironment,
                FloatBuffer.wrap(preprocessedData),
                inputShape
            );

            // 执行推理
            Map<String, OnnxTensor> inputs = new HashMap<>();
            // The model's input must be named images; infer instead uses whatever the session
            // lists first.
            inputs.put("images", inputTensor);
            result = ortSession.run(inputs);

            // ONNX Runtime Java API 可能返回 float[] 或 float[][][]，根据实际类型处理
            float[] outputArray;
            // Only the first output is read; any further outputs are dropped when the result is
            // closed.
            Object rawOutput = result.get(0).getValue();

            if (rawOutput instanceof float[]) {
                // 直接 float[] 格式
                outputArray = (float[]) rawOutput;
                Log.d(TAG, "输出类型: float[], 大小: " + outputArray.length);
            } else if (rawOutput instanceof float[][][]) {
                // float[][][] 三维格式
                float[][][] threeDArray = (float[][][]) rawOutput;
                int outer = threeDArray.length;
                // Sizes come from the first batch and its first row, and only batch 0 is copied,
                // so any further batches are dropped. An output of shape [1, 6, 100] becomes 600
                // floats in row order.
                int middle = threeDArray[0].length;
                int inner = threeDArray[0][0].length;
                Log.d(TAG, "输出类型: float[][][], 维度: [" + outer + ", " + middle + ", " + inner + "]");

                // 按行优先顺序展平第一个批次
                outputArray = new float[middle * inner];
                int flatIdx = 0;
                for (int i = 0; i < middle; i++) {
                    for (int j = 0; j < inner; j++) {
                        outputArray[flatIdx++] = threeDArray[0][i][j];
                    }
                }
            } else {
                // Any other Java type for the output, such as a two- or four-dimensional array,
                // ends detection with null.
                Log.e(TAG, "未知输出类型: " + rawOutput.getClass().getName());
                return null;
            }

            long elapsed = System.currentTimeMillis() - startTime;
            Log.d(TAG, "ONNX推理完成, 耗时: " + elapsed + "ms, 输出大小: " + outputArray.length);

            // 输出前10个值（便于调试）
            StringBuilder sb = new StringBuilder("输出前10个值: ");
            // Logs at most ten values, fewer when the output is shorter.
            int printCount = Math.min(10, outputArray.length);
            for (int i = 0; i < printCount; i++) {
                sb.append(String.format("%.4f", outputArray[i]));
                if (i < printCount - 1) sb.append(", ");
            }
            Log.d(TAG, sb.toString());

            return outputArray;

        } catch (OrtException e) {
            Log.e(TAG, "内部推理失败", e);
            return null;
        } finally {
            // getValue copied the output into Java arrays, so the native tensors can go.
            if (result != null) {
                result.close();
            }
            if (inputTensor != null) {
                inputTensor.close();
            }
        }
    }

    /**
     * 直接推理（输入为预处理好的浮点数据）
     *
     * 优化：所有 ONNX 操作在后台线程执行
     */
    @ReactMethod
    public void infer(ReadableArray imageData, Promise promise) {
        // Same two-stage check as detectImage; concurrent infer calls are not refused but queue on
        // the worker.
        if (!isModelLoaded || ortSession == null) {
            promise.reject("MODEL_NOT_LOADED", "模型未加载");
            return;
        }

        // 所有 ONNX 操作在后台线程执行，避免阻塞 RN main 线程
        getOnnxHandler().post(() -> {
            OnnxTensor inputTensor = null;
            OrtSession.Result result = null;
            try {
                if (!isModelLoaded || ortSession == null) {
                    promise.reject("MODEL_NOT_LOADED", "模型已被卸载");
                    return;
                }

                Log.d(TAG, "开始推理, 输入数据大小: " + imageData.size());

                // 转换为 float 数组
                float[] inputArray = new float[imageData.size()];
                // Each double is narrowed to float. Under the fixed shape below, the array must
                // hold 307,200 values, or tensor creation fails and one of the catch blocks
                // rejects the call.
                for (int i = 0; i < imageData.size(); i++) {
                    inputArray[i] = (float) imageData.getDouble(i);
                }

                // 构建输入张量
                String inputName = ortSession.getInputNames().iterator().next();
                long[] inputShape = {1, 3, 320, 320};
                inputTensor = OnnxTensor.createTensor(
                    ortEnvironment,
                    FloatBuffer.wrap(inputArray),
                    inputShape
                );

                // 执行推理
                Map<String, OnnxTensor> inputs = new HashMap<>();
                inputs.put(inputName, inputTensor);

                result = ortSession.run(inputs);
                // The whole output in row-major order, whatever its number of dimensions.
                FloatBuffer output = ((OnnxTensor) result.get(0)).getFloatBuffer();
                // If the first output is not a tensor, the cast above throws ClassCastException
                // and the call is rejected as INFERENCE_EXCEPTION. Unlike detectImage, NaN and
                // infinity are passed through and every batch is kept.
                float[] outputArray = new float[output.remaining()];
                output.get(outputArray);

                WritableArray outputData = Arguments.createArray();
                for (int i = 0; i < outputArray.length; i++) {
                    outputData.pushDouble(outputArray[i]);
                }

                Log.d(TAG, "推理完成, 输出大小: " + outputArray.length);
                promise.resolve(outputData);

            } catch (OrtException e) {
                Log.e(TAG, "推理失败: " + e.getMessage());
                promise.reject("INFERENCE_ERROR", "推理失败: " + e.getMessage(), e);
            } catch (Exception e) {
                Log.e(TAG, "推理异常: " + e.getMessage());
                promise.reject("INFERENCE_EXCEPTION", "推理异常: " + e.getMessage(), e);
            } finally {
                // Closed on every path, including the early return and both catch blocks.
                if (result != null) {
                    result.close();
                }
                if (inputTensor != null) {
                    inputTensor.close();
                }
            }
        });
    }

    @ReactMethod
    public void isModelLoaded(Promise promise) {
        // Reads the flag on the calling thread, so a loadModel still waiting on the worker shows
        // as false.
        promise.resolve(isModelLoaded);
    }

    @ReactMethod
    public void unloadModel(Promise promise) {
        // On the worker, after the detections and inferences already queued there.
        getOnnxHandler().post(() -> {
            try {
                // With no session, unloading still resolves true, so repeated calls are harmless.
                if (ortSession != null) {
                    ortSession.close();
                    ortSession = null;
                }
                isModelLoaded = false;
                Log.d(TAG, "模型已卸载");
                promise.resolve(true);
            } catch (Exception e) {
                Log.e(TAG, "模型卸载失败: " + e.getMessage());
                promise.reject("MODEL_UNLOAD_ERROR", "模型卸载失败: " + e.getMessage(), e);
            }
        });
    }

    /**
     * 在 React 实例销毁时清理资源
     * 关闭 Session 与 OrtEnvironment，并停止 ONNX 处理线程
     */
    @Override
    public void onCatalystInstanceDestroy() {
        // Runs on the thread React Native uses for teardown, not on the worker.
        super.onCatalystInstanceDestroy();
        try {
            if (ortSession != null) {
                ortSession.close();
            }
            if (ortEnvironment != null) {
                ortEnvironment.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "清理资源失败: " + e.getMessage());
        }
        // Later calls find no model, and a later loadModel starts from a fresh environment.
        ortSession = null;
        ortEnvironment = null;
        isModelLoaded = false;
        // 停止 ONNX 处理线程
        if (onnxThread != null) {
            // quitSafely lets messages that are already due finish and then stops the looper.
            // Clearing both fields makes getOnnxHandler start a fresh worker if the module is
            // called again.
            onnxThread.quitSafely();
            onnxThread = null;
            onnxHandler = null;
        }
    }

}
