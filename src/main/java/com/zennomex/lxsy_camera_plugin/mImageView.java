package com.zennomex.lxsy_camera_plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The scan frame over the camera preview. It keeps the size of the canvas it last drew on, so the
 * camera screen can focus on the frame's centre; both are 0 until the first draw.
 */
public class mImageView extends ImageView {
    private int canvasWidth;
    private int canvasHeight;

    public mImageView(Context context) {
        super(context);
    }

    public mImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();
        super.onDraw(canvas);
    }

    public int getCanvasWidth() {
        return canvasWidth;
    }

    public int getCanvasHeight() {
        return canvasHeight;
    }
}
