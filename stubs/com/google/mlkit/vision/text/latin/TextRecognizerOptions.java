// Replacement for ML Kit's Latin-script recognizer options: Tesseract's Spanish data.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions("spa");

    public final String tesseractLanguage;

    private TextRecognizerOptions(String tesseractLanguage) { this.tesseractLanguage = tesseractLanguage; }
}
