package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

/** Stand-in for ML Kit: recognizes the text in an image, asynchronously. */
public interface TextRecognizer {
    Task<Text> process(InputImage image);

    /** Frees the recognizer; the stand-in's holds nothing to free. */
    default void close() {
    }
}
