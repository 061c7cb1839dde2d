// Stand-in for ML Kit's com.google.mlkit.vision.text.latin.TextRecognizerOptions (only the members the app calls).
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {

    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {}
}
