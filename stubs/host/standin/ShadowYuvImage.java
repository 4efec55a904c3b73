/*
 * Reads every image as NV21, never checking its format, whereas Android's encoder also takes YUY2
 * data.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Completes Robolectric's host: YuvImage's JPEG encoder is native and writes nothing there. This
 * turns the NV21 data inside the rectangle into pixels (BT.601) and encodes them with Bitmap.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage realYuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] yuv = realYuvImage.getYuvData();
        int[] strides = realYuvImage.getStrides();
        int uvStart = strides[0] * realYuvImage.getHeight();
        int[] argb = new int[rectangle.width() * rectangle.height()];
        int i = 0;
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = yuv[y * strides[0] + x] & 0xFF;
                int uv = uvStart + (y / 2) * strides[1] + (x & ~1);
                int v = (yuv[uv] & 0xFF) - 128;
                int u = (yuv[uv + 1] & 0xFF) - 128;
                argb[i++] = 0xFF000000
                        | clamp(luma + 1.402f * v) << 16
                        | clamp(luma - 0.344f * u - 0.714f * v) << 8
                        | clamp(luma + 1.772f * u);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
