/*
 * Stays still, unlike SpinKit's FadingCircle, whose ring of dots fades in turn.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

/** Stand-in for Android-SpinKit (not served): one white circle filling the bounds. */
public class FadingCircle extends Sprite {
    public FadingCircle() {
        paint.setColor(Color.WHITE);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, paint);
    }
}
