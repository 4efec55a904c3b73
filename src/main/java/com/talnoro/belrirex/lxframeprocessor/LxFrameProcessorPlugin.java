/*
 * Turns each camera frame into an upright JPEG in the app cache and returns its path along with
 * the frame size, for use from frame-processor code. File names cycle through eight slots, so disk
 * use stays bounded and a path stays valid only until eight more frames are written.
 */
package com.talnoro.belrirex.lxframeprocessor;

import android.graphics.Bitmap;
import android.media.Image;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.ImageProxy;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.ImageConvertUtils;
import com.mrousavy.camera.core.FrameInvalidError;
import com.mrousavy.camera.frameprocessors.Frame;
import com.mrousavy.camera.frameprocessors.FrameProcessorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LxFrameProcessorPlugin extends FrameProcessorPlugin {

  private ReactApplicationContext mContext;

  public LxFrameProcessorPlugin(@NonNull ReactApplicationContext context) {
    mContext = context;
  }

  /**
   * With 8 slots, frames go to ai_frame_0 through ai_frame_7 and the ninth frame overwrites
   * ai_frame_0.
   */
  private static final int FRAME_BUFFER_COUNT = 8;
  private int frameIndex = 0;


  @Nullable
  @Override
  public Object callback(@NonNull Frame frame, @Nullable Map<String, Object> params) {
    try {
      ImageProxy imageProxy = frame.getImageProxy();
      Image image = imageProxy.getImage();
      if (image == null) {
        return null;
      }

      Map<String, Object> data = new HashMap<>();
      // The camera's rotation degrees let the converter turn the image upright before encoding.
      InputImage inputTmp = InputImage.fromMediaImage(image, imageProxy.getImageInfo().getRotationDegrees());
      Bitmap frameBitmap = null;
      try {
        frameBitmap = ImageConvertUtils.getInstance().getUpRightBitmap(inputTmp);
        File file = new File(mContext.getCacheDir(), "ai_frame_" + frameIndex + ".jpg");
        frameIndex = (frameIndex + 1) % FRAME_BUFFER_COUNT;
        try (FileOutputStream out = new FileOutputStream(file)) {
          frameBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        data.put("path", file.getAbsolutePath());
      } catch (MlKitException | IOException e) {
        Log.e("LxFrameProcessor", "预处理帧失败: " + e.getMessage());
      } finally {
        if (frameBitmap != null) {
          frameBitmap.recycle();
        }
      }

      // These sizes come from the raw image and are stored as strings, so they are not swapped for
      // a 90 or 270 degree rotation.
      data.put("width", ""+image.getWidth());
      data.put("height", ""+image.getHeight());

      return data;

    } catch (FrameInvalidError e) {
    }
    return null;
  }
}
