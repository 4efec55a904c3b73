package com.otaliastudios.cameraview;

/** Stand-in for CameraView 1.x: the flash modes the app sets. */
public enum Flash {
    OFF,
    TORCH
}
