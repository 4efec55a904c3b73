/*
 * Unlike ML Kit, which recognizes text with an on-device model, this stub writes the upright
 * bitmap to a temporary PNG, runs the tesseract command on it and builds blocks and lines from its
 * TSV output, all on one daemon worker thread.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.internal.ImageConvertUtils;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's text recognition (Android-only native code and Google Play services): it
 * hands the OCR on to the machine's tesseract (Debian's tesseract-ocr) and reads its TSV output
 * into blocks and lines. Recognition runs on a worker thread, as ML Kit's does.
 */
public class TextRecognition {
    private static final Executor WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TextRecognition");
        thread.setDaemon(true);
        return thread;
    });

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        // ML Kit builds its recognizer from the options it is given, but this stub ignores them.
        return image -> Tasks.call(WORKER, () -> recognize(ImageConvertUtils.getInstance().getUpRightBitmap(image)));
    }

    private static Text recognize(Bitmap bitmap) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr", ".png");
        try {
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            String tsv = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (tesseract.waitFor() != 0) {
                throw new IOException("tesseract failed with exit code " + tesseract.exitValue());
            }
            return parse(tsv);
        } finally {
            png.delete();
        }
    }

    /**
     * TSV columns: level, page, block, paragraph, line, word, left, top, width, height, confidence,
     * text. Level 2 rows are blocks, level 4 rows lines and level 5 rows words.
     */
    private static Text parse(String tsv) {
        Map<String, Rect> boxes = new HashMap<>();
        Map<String, StringBuilder> lineWords = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] field = row.split("\t", -1);
            if (field.length < 12 || !field[0].matches("\\d+")) {
                continue;
            }
            int left = Integer.parseInt(field[6]);
            int top = Integer.parseInt(field[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(field[8]), top + Integer.parseInt(field[9]));
            String lineKey = field[2] + "/" + field[3] + "/" + field[4];
            String word = field[11].trim();
            switch (field[0]) {
                case "2":
                    boxes.put(field[2], box);
                    break;
                case "4":
                    boxes.put(lineKey, box);
                    break;
                case "5":
                    if (!word.isEmpty()) {
                        StringBuilder words = lineWords.computeIfAbsent(lineKey, key -> new StringBuilder());
                        words.append(words.length() == 0 ? "" : " ").append(word);
                    }
                    break;
                default:
                    break;
            }
        }
        Map<String, List<Text.Line>> linesOfBlock = new LinkedHashMap<>();
        for (Map.Entry<String, StringBuilder> line : lineWords.entrySet()) {
            linesOfBlock.computeIfAbsent(line.getKey().split("/")[0], block -> new ArrayList<>())
                    .add(new Text.Line(line.getValue().toString(), boxes.get(line.getKey())));
        }
        List<Text.TextBlock> blocks = new ArrayList<>();
        for (Map.Entry<String, List<Text.Line>> block : linesOfBlock.entrySet()) {
            blocks.add(new Text.TextBlock(boxes.get(block.getKey()), block.getValue()));
        }
        return new Text(blocks);
    }
}
