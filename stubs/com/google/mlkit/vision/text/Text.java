// Replacement for ML Kit's Text: the recognized text, its blocks and their lines.
package com.google.mlkit.vision.text;

import java.util.List;
import java.util.stream.Collectors;

public class Text {
    private final List<TextBlock> blocks;

    Text(List<TextBlock> blocks) { this.blocks = blocks; }

    /** The lines of all blocks, one a line. */
    public String getText() { return blocks.stream().map(TextBlock::getText).collect(Collectors.joining("\n")); }

    public List<TextBlock> getTextBlocks() { return blocks; }

    public static class TextBlock {
        private final List<Line> lines;

        TextBlock(List<Line> lines) { this.lines = lines; }

        public String getText() { return lines.stream().map(Line::getText).collect(Collectors.joining("\n")); }

        public List<Line> getLines() { return lines; }
    }

    public static class Line {
        private final String text;

        Line(String text) { this.text = text; }

        public String getText() { return text; }
    }
}
