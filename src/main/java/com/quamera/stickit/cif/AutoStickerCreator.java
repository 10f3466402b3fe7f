/*
 * Builds a sticker mask from an image file: the image is decoded at a reduced size, run through a
 * TensorFlow segmentation model, turned into an alpha-only mask, and then handed to native
 * refineMask together with a second decode of the same image, whose long result is returned.
 * Segmenter owns the inference interface for one call: createStickerMask constructs it, loads the
 * model, segments and closes it, in that order. The chosen SegmentationMode decides which model
 * output is fetched and whether refineMask is told to work from probabilities.
 */
package com.quamera.stickit.cif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import app.imaging.ImageUtils;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AutoStickerCreator {

    /**
     * SOFTMAX modes fetch per-class float scores and give a graded alpha; ARGMAX fetches one label
     * per pixel and gives a hard mask. The two SOFTMAX modes differ only in the byProb flag passed
     * to refineMask.
     */
    public enum SegmentationMode {
        SOFTMAX_NO_CRF,
        SOFTMAX_CRF,
        ARGMAX
    }

    public static native long refineMask(
        Bitmap origImg,
        Bitmap bitmap,
        int width,
        int height,
        boolean byProb);

    /**
     * loadModel must run before segment or close, since both use the inference interface it
     * creates.
     */
    private static class Segmenter {
        private TensorFlowInferenceInterface inferenceInterface;
        private String modelPath;

        Segmenter(String modelPath, int size) {
            this.modelPath = modelPath;
        }

        Bitmap segment(SegmentationMode mode, Bitmap bitmap) {
            String outputName;
            if (mode == SegmentationMode.SOFTMAX_CRF || mode == SegmentationMode.SOFTMAX_NO_CRF) {
                outputName = "ResizeBilinear_3:0";
            } else {
                outputName = "SemanticPredictions";
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] segmentationBuffer = new int[width * height];
            // Three bytes per pixel in row-major order, matching the [1, height, width, 3] shape
            // fed below.
            byte[] pixelBuffer = new byte[segmentationBuffer.length * 3];
            float[] outputFloats = null;
            int[] outputInts = null;

            if (mode == SegmentationMode.SOFTMAX_CRF || mode == SegmentationMode.SOFTMAX_NO_CRF) {
                // The float buffer has a fixed 513 x 513 x 21 size that does not depend on the
                // bitmap, while the label buffer matches width * height.
                outputFloats = new float[1 * 513 * 513 * 21];
            } else {
                outputInts = new int[segmentationBuffer.length];
            }

            bitmap.getPixels(segmentationBuffer, 0, width, 0, 0, width, height);

            // Unpacks each ARGB int into R, G, B bytes and drops alpha; e.g. 0xFF336699 becomes
            // 0x33, 0x66, 0x99.
            for (int i = 0; i < segmentationBuffer.length; i++) {
                final int v = segmentationBuffer[i];
                pixelBuffer[i * 3 + 0] = (byte) ((v >> 16) & 0xFF);
                pixelBuffer[i * 3 + 1] = (byte) ((v >> 8) & 0xFF);
                pixelBuffer[i * 3 + 2] = (byte) (v & 0xFF);
            }

            inferenceInterface.feed("ImageTensor", pixelBuffer, 1, height, width, 3);
            inferenceInterface.run(new String[] {outputName},true);
            if (mode == SegmentationMode.SOFTMAX_CRF || mode == SegmentationMode.SOFTMAX_NO_CRF) {
                inferenceInterface.fetch(outputName, outputFloats);
            } else {
                inferenceInterface.fetch(outputName, outputInts);
            }

            Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
            int[] pixels = new int[width * height];

            // Label mode: a pixel whose label is 15 becomes opaque black, and any other label
            // becomes fully transparent.
            if (mode != SegmentationMode.SOFTMAX_CRF && mode != SegmentationMode.SOFTMAX_NO_CRF) {
                for (int y = 0; y < height; ++y) {
                    for (int x = 0; x < width; ++x) {
                        int v = outputInts[y * width + x];
                        int color = v == 15 ? 0xff000000 : 0;
                        pixels[y * width + x] = color;
                    }
                }
            } else {
                // Softmax over the 21 scores of each cell: each score is exponentiated and divided
                // by their sum, and the share of channel 15, scaled to 0..255, becomes alpha. E.g.
                // a share of 0.5 gives (int) 127.5 = 127. Cells outside width x height are
                // skipped, and since pixels starts zeroed, pixels beyond 513 stay transparent.
                for (int y = 0; y < 513; ++y) {
                    for (int x = 0; x < 513; ++x) {
                        double[] v = new double[21];
                        double sum = 0;
                        for (int k = 0; k < 21; ++k) {
                            double p = Math.pow(Math.E,
                                    outputFloats[y * 513 * 21 + x * 21 + k]);
                            v[k] = p;
                            sum += p;
                        }

                        int alpha = (int) (((float) (v[15] / sum)) * 255);
                        if (x < width && y < height)
                            pixels[y * width + x] = alpha << 24;
                    }
                }
            }
            // Only the top byte of each int carries the value, which is the channel an ALPHA_8
            // bitmap keeps.
            newBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return newBitmap;
        }

        void close() {
            inferenceInterface.close();
        }

        /**
         * Paths with the asset prefix are opened from the app assets with the prefix stripped;
         * others are opened as plain files. If opening fails, inferenceInterface stays unset. The
         * stream is closed after the constructor returns or throws.
         */
        void loadModel(Context context) {
            InputStream is = null;
            if (modelPath.startsWith("file:///android_asset/")) {
                try {
                    String s = "file:///android_asset/";
                    is = context.getAssets().open(modelPath.substring(s.length()));
                } catch (IOException ex) {

                }
            } else {
                File f = new File(modelPath);
                try {
                    is = new FileInputStream(f);
                } catch (FileNotFoundException e) {

                }
            }
            if (is != null) {
                try {
                    inferenceInterface = new TensorFlowInferenceInterface(is);
                } finally {
                    try {
                        is.close();
                    } catch (IOException ex) { }
                }
            }
        }
    }

    /**
     * The segmentation input is decoded at the display size readImageInfo computes from inputSize,
     * so the mask has that size. refineMask then receives the mask, a second decode of the image
     * made with 2048, and the requested maskWidth and maskHeight.
     */
    public static long createStickerMask(
        AutoStickerCreator.SegmentationMode mode,
        Context context,
        String imagePath,
        String modelPath,
        int inputSize,
        int maskWidth,
        int maskHeight) {

        Point displaySize = new Point();
        ImageUtils.ImageInfo imageInfo = ImageUtils.readImageInfo(imagePath, inputSize, displaySize);
        Bitmap inputImage = ImageUtils.decodeSampledBitmap(imagePath, imageInfo, displaySize.x, displaySize.y, Bitmap.Config.ARGB_8888, true, false);
        AutoStickerCreator.Segmenter segmenter = new AutoStickerCreator.Segmenter(modelPath, inputSize);
        segmenter.loadModel(context);

        Bitmap maskBitmap;
        try {
            // close runs in finally so the native model is freed even when segment throws.
            maskBitmap = segmenter.segment(mode, inputImage);
        } finally {
            segmenter.close();
        }

        // The reduced input is no longer needed once the mask exists.
        inputImage.recycle();

        Bitmap origImg = ImageUtils.decodeBitmap(imagePath, imageInfo, 2048, Bitmap.Config.ARGB_8888, false, false);

        // Refine mask segment in native code
        long segmentMaskPtr = refineMask(
            origImg,
            maskBitmap,
            maskWidth,
            maskHeight,
            mode == SegmentationMode.SOFTMAX_CRF);

        return segmentMaskPtr;
    }

}
