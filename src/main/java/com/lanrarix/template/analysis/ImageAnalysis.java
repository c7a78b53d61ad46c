package com.lanrarix.template.analysis;

import java.io.Serializable;

/**
 * The pictures of a template with their sizes.
 */
public class ImageAnalysis implements Serializable {

    private ImageDetail[] images;

    public ImageDetail[] getImages() {
        return images;
    }

    /**
     * One picture: its name (below Pictures/), its file size and its header's dimensions.
     */
    public static class ImageDetail implements Serializable {

        private final String name;
        private final long fileSizeBytes;
        private final int width;
        private final int height;
        private final int bitsPerPixel;

        public ImageDetail(String name, long fileSizeBytes, int width, int height, int bitsPerPixel) {
            this.name = name;
            this.fileSizeBytes = fileSizeBytes;
            this.width = width;
            this.height = height;
            this.bitsPerPixel = bitsPerPixel;
        }

        public String getName() {
            return name;
        }

        /**
         * @return the bytes the decoded picture takes: width x height x bits per pixel / 8
         */
        public long memSize() {
            // Width is widened to long before multiplying so the product cannot overflow int. For
            // example 10000 x 10000 x 32 gives 3,200,000,000 bits, or 400,000,000 bytes. The
            // division truncates, so 3 x 1 x 1 gives 0.
            return (long) width * height * bitsPerPixel / 8;
        }

        @Override
        public String toString() {
            return "name=" + name + " fileSize=" + fileSizeBytes + " width=" + width + " height="
                    + height + " bitsPerPixel=" + bitsPerPixel + " memSize=" + memSize();
        }
    }
}
