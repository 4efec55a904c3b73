package com.google.mlkit.vision.common.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Stand-in for ML Kit: turns an input image into an upright ARGB bitmap. A YUV_420_888 camera
 * image goes through NV21 and YuvImage's JPEG encoder, then the image is turned by its rotation.
 */
public class ImageConvertUtils {
    private static final ImageConvertUtils INSTANCE = new ImageConvertUtils();

    public static ImageConvertUtils getInstance() {
        return INSTANCE;
    }

    public Bitmap getUpRightBitmap(InputImage image) throws MlKitException {
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap == null) {
            bitmap = toBitmap(image.getMediaImage());
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(image.getRotationDegrees());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static Bitmap toBitmap(Image image) throws MlKitException {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new MlKitException("Unsupported image format: " + image.getFormat(), MlKitException.INVALID_ARGUMENT);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        YuvImage yuvImage = new YuvImage(toNv21(image.getPlanes(), width, height), ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, out);
        byte[] jpeg = out.toByteArray();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** Y rows, then V and U interleaved at half resolution, whatever the planes' strides. */
    private static byte[] toNv21(Image.Plane[] planes, int width, int height) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        ByteBuffer y = planes[0].getBuffer();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                nv21[row * width + col] = y.get(row * planes[0].getRowStride() + col * planes[0].getPixelStride());
            }
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int pos = width * height;
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int index = row * planes[1].getRowStride() + col * planes[1].getPixelStride();
                nv21[pos++] = v.get(index);
                nv21[pos++] = u.get(index);
            }
        }
        return nv21;
    }
}
