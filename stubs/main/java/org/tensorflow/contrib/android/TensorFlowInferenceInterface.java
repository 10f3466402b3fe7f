// Stand-in for TensorFlow's Android inference engine: no graph is run, the outputs come from the fed pixels.
package org.tensorflow.contrib.android;

import java.io.IOException;
import java.io.InputStream;

/**
 * Answers the two outputs of the segmentation graph for one fed RGB image (1 x height x width x 3):
 * "SemanticPredictions" (a label a pixel, height x width) and "ResizeBilinear_3:0" (1 x 513 x 513 x 21
 * logits). A pixel is the subject, class 15, when its colour stands apart from the mean colour of the
 * image border; everything else is background, class 0.
 */
public class TensorFlowInferenceInterface {
    private static final int SUBJECT = 15;
    private static final int SIZE = 513;
    private static final int CLASSES = 21;
    /** Colour distance from the border colour at which a pixel is even odds subject or background. */
    private static final float THRESHOLD = 48f;
    /** Colour distance over which the subject logit grows by one. */
    private static final float SCALE = 8f;

    private byte[] pixels;
    private int width;
    private int height;
    /** Subject logit a pixel, made by run(): above 0 for the subject, below 0 for the background. */
    private float[] scores;

    /**
     * Reads the model stream through; the graph itself is not used.
     */
    public TensorFlowInferenceInterface(InputStream model) {
        try {
            // Any bytes are accepted here. The library parses the stream as a graph and throws
            // this same RuntimeException when the bytes are not one.
            model.readAllBytes();
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from the input stream", e);
        }
    }

    /**
     * Takes the input image as interleaved RGB bytes with dims 1, height, width, 3.
     */
    public void feed(String inputName, byte[] src, long... dims) {
        // The input name and dims 0 and 3 are ignored here, while the library feeds the graph node
        // named by inputName.
        this.pixels = src;
        this.height = (int) dims[1];
        this.width = (int) dims[2];
    }

    /**
     * Scores every fed pixel by its colour distance from the mean border colour.
     */
    public void run(String[] outputNames, boolean enableStats) {
        // outputNames and enableStats are ignored here, so every call makes the same scores
        // whatever is asked. The library runs the graph for just the named outputs.
        float[] border = new float[3];
        int count = 0;
        for (int y = 0; y < height; y++) {
            boolean edgeRow = y == 0 || y == height - 1;
            for (int x = 0; x < width; x += edgeRow ? 1 : Math.max(1, width - 1)) {
                int i = (y * width + x) * 3;
                for (int c = 0; c < 3; c++) {
                    border[c] += pixels[i + c] & 0xFF;
                }
                count++;
            }
        }
        for (int c = 0; c < 3; c++) {
            border[c] /= Math.max(1, count);
        }
        scores = new float[width * height];
        for (int p = 0; p < scores.length; p++) {
            double sum = 0;
            for (int c = 0; c < 3; c++) {
                double d = (pixels[p * 3 + c] & 0xFF) - border[c];
                sum += d * d;
            }
            scores[p] = (float) (Math.sqrt(sum) - THRESHOLD) / SCALE;
        }
    }

    /**
     * "SemanticPredictions": label 15 for subject pixels, 0 elsewhere, row by row.
     */
    public void fetch(String outputName, int[] dst) {
        if (!"SemanticPredictions".equals(outputName)) {
            throw new IllegalArgumentException("Unknown output " + outputName);
        }
        for (int p = 0; p < scores.length; p++) {
            dst[p] = scores[p] > 0 ? SUBJECT : 0;
        }
    }

    /**
     * "ResizeBilinear_3:0": 21 logits a pixel at stride 513; class 15 gets the pixel's score, class 0
     * gets 0 and the rest -20, so the softmax share of class 15 follows the score. Pixels beyond the
     * fed image stay 0.
     */
    public void fetch(String outputName, float[] dst) {
        if (!"ResizeBilinear_3:0".equals(outputName)) {
            throw new IllegalArgumentException("Unknown output " + outputName);
        }
        for (int y = 0; y < Math.min(height, SIZE); y++) {
            for (int x = 0; x < Math.min(width, SIZE); x++) {
                int base = (y * SIZE + x) * CLASSES;
                for (int k = 1; k < CLASSES; k++) {
                    dst[base + k] = -20f;
                }
                dst[base] = 0f;
                dst[base + SUBJECT] = scores[y * width + x];
            }
        }
    }

    /**
     * Drops the fed image and the scores.
     */
    public void close() {
        pixels = null;
        scores = null;
    }
}
