/*
 * Static conversions between base64 strings, encoded bytes and Bitmaps; every encode step writes
 * JPEG at quality 100, so any alpha channel is dropped, and decoding goes through BitmapFactory,
 * which returns null for data it cannot read.
 */
package com.zennomex.verifyimage.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class LxImageHelper {
    public static String imageToBase64(byte[] image) {
        // Base64.DEFAULT inserts a line break every 76 characters; decoding with DEFAULT accepts
        // those breaks.
        return Base64.encodeToString(image, Base64.DEFAULT);
    }

    public static String bitmapToBase64(@NonNull Bitmap bitmap) {
        byte[] source = bitmapToBuffer(bitmap);
        return imageToBase64(source);
    }

    public static byte[] base64ToBytes(String base64) {
       // Throws IllegalArgumentException when the input has bad padding.
       return Base64.decode(base64, Base64.DEFAULT);
    }

    public static byte[] bitmapToBuffer(@NonNull Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    public static Bitmap bufferToBitmap(byte[] buffer) {
        return BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
    }
    public static Bitmap base64ToBitmap(@NonNull String base64) {
        byte[] source = base64ToBytes(base64);
        return bufferToBitmap(source);
    }

    /**
     * 根据本地文件路径解码为 Bitmap；路径为空或文件不存在时返回 null。
     */
    @Nullable
    public static Bitmap pathToBitmap(@Nullable String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        // Returns null if the file exists but is not a decodable image.
        return BitmapFactory.decodeFile(path);
    }
}
