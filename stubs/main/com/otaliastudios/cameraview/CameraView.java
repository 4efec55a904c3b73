package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for CameraView 1.x (only 2.x is served, with other packages and methods; the camera is
 * a device). The view keeps the flash and the started state; the camera's part, frames of NV21
 * data, comes from a caller through feed, which hands them to the frame processors on the frame
 * thread while the camera is started.
 */
public class CameraView extends FrameLayout {
    private final List<FrameProcessor> frameProcessors = new CopyOnWriteArrayList<>();
    private final ExecutorService frameThread = Executors.newSingleThreadExecutor();
    private Flash flash = Flash.OFF;
    private volatile boolean started;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void destroy() {
        stop();
        frameThread.shutdown();
    }

    public Flash getFlash() {
        return flash;
    }

    public void setFlash(Flash flash) {
        this.flash = flash;
    }

    /** Focusing is the device's; there is no lens here. */
    public void startAutoFocus(float x, float y) {
    }

    public void addFrameProcessor(FrameProcessor processor) {
        frameProcessors.add(processor);
    }

    /** The camera's part: one frame for the processors, returning once they are done with it. */
    public void feed(byte[] nv21, long time, int rotation, Size size) throws InterruptedException, ExecutionException {
        if (!started) {
            return;
        }
        Frame frame = new Frame(nv21, time, rotation, size, ImageFormat.NV21);
        frameThread.submit(() -> {
            for (FrameProcessor processor : frameProcessors) {
                processor.process(frame);
            }
        }).get();
    }
}
