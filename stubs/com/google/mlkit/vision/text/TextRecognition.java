// Replacement for ML Kit's TextRecognition: hands out a recognizer backed by Tesseract.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class TextRecognition {
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer(options.tesseractLanguage);
    }
}
