// Replacement for ML Kit's TextRecognizer: hands the photo to Tesseract (Debian's tesseract-ocr)
// and builds the Text from its TSV output, a block for each paragraph and a line for each line.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TextRecognizer {
    private final String language;

    TextRecognizer(String language) { this.language = language; }

    /**
     * Blocks until the tesseract command exits and returns a finished Task whose listeners run at
     * once on the caller's thread; ML Kit returns at once and calls the listeners later.
     */
    public Task<Text> process(InputImage image) {
        try {
            Bitmap bitmap = image.getBitmap();
            if (image.getRotationDegrees() != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(image.getRotationDegrees());
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            Process tesseract = new ProcessBuilder("tesseract", "stdin", "stdout", "-l", language, "tsv").start();
            try (OutputStream photo = tesseract.getOutputStream()) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, photo);
            }
            String tsv = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (tesseract.waitFor() != 0) {
                throw new IOException("tesseract: " + new String(tesseract.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
            }
            // Columns: level, page, block, paragraph, line, word, left, top, width, height, conf, text.
            Map<String, Map<String, StringBuilder>> paragraphs = new LinkedHashMap<>();
            for (String row : tsv.split("\n")) {
                String[] column = row.split("\t");
                if (column.length < 12 || !column[0].equals("5") || column[11].isBlank()) continue;
                // A key such as "1.2" (block 1, paragraph 2) makes each Tesseract paragraph one
                // TextBlock, unlike ML Kit's own block layout, with blocks and lines kept in
                // first-seen order.
                StringBuilder line = paragraphs.computeIfAbsent(column[2] + "." + column[3], k -> new LinkedHashMap<>())
                    .computeIfAbsent(column[4], k -> new StringBuilder());
                line.append(line.length() > 0 ? " " : "").append(column[11].trim());
            }
            List<Text.TextBlock> blocks = new ArrayList<>();
            for (Map<String, StringBuilder> paragraph : paragraphs.values()) {
                List<Text.Line> lines = new ArrayList<>();
                for (StringBuilder line : paragraph.values()) lines.add(new Text.Line(line.toString()));
                blocks.add(new Text.TextBlock(lines));
            }
            return new Task<>(new Text(blocks), null);
        } catch (IOException | InterruptedException e) {
            return new Task<>(null, e);
        }
    }

    /** Nothing stays open once process has answered. */
    public void close() { }
}
