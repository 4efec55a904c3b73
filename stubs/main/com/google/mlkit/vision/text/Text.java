/*
 * Blocks and lines hold only text and a box here; ML Kit's also give corner points, recognized
 * languages and, for lines, elements.
 */
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.List;
import java.util.stream.Collectors;

/** Stand-in for ML Kit: recognized text as blocks of lines, each with its bounding box. */
public class Text {
    private final List<TextBlock> textBlocks;

    public Text(List<TextBlock> textBlocks) {
        this.textBlocks = textBlocks;
    }

    /** The blocks' text, one block a paragraph. */
    public String getText() {
        return textBlocks.stream().map(TextBlock::getText).collect(Collectors.joining("\n"));
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static class TextBlock {
        private final Rect boundingBox;
        private final List<Line> lines;

        public TextBlock(Rect boundingBox, List<Line> lines) {
            this.boundingBox = boundingBox;
            this.lines = lines;
        }

        public String getText() {
            return lines.stream().map(Line::getText).collect(Collectors.joining("\n"));
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final String text;
        private final Rect boundingBox;

        public Line(String text, Rect boundingBox) {
            this.text = text;
            this.boundingBox = boundingBox;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }
    }
}
