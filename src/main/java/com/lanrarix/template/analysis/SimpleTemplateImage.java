package com.lanrarix.template.analysis;

import com.lanrarix.template.analysis.barcode.BarcodeInfo;

/**
 * A replaceable image: the frame (or the bookmark around it) holding a draw:image. Population
 * rewrites the image path, the frame name, the width and the height at the recorded value
 * ranges; width and height are numbers whose range leaves out the unit.
 */
public class SimpleTemplateImage extends SimpleBookmarkedTemplateSection {

    /**
     * The range of the draw:image tag itself, apart from the frame or bookmark the section spans.
     */
    private long imageTagStartIdx;
    private long imageTagEndIdx;
    /**
     * Null until set, as are the lookup name, image path and frame name.
     */
    private String imageScalingDefault;
    private String lookupName;
    private String imagePath;
    /**
     * The path's value range, which population overwrites with the new path; the string above is
     * the path as found.
     */
    private long imagePathStartIdx;
    private long imagePathEndIdx;
    private String frameName;
    /**
     * Held so a static image keeps its content yet can be renamed at this range.
     */
    private long frameNameStartIdx;
    private long frameNameEndIdx;
    /**
     * The number alone: for an svg:width of "4.5cm" this holds 4.5, and the range below covers
     * "4.5" without "cm".
     */
    private float width;
    private long widthStartIdx;
    private long widthEndIdx;
    /**
     * Like the width: the number only, with the unit outside the range.
     */
    private float height;
    private long heightStartIdx;
    private long heightEndIdx;
    /**
     * Null for an image that is not drawn as a barcode.
     */
    private BarcodeInfo barcodeInfo;
    /**
     * False by default, so a frame is treated as replaceable unless set.
     */
    private boolean staticImage;

    public void setImageTagStartIdx(long imageTagStartIdx) {
        this.imageTagStartIdx = imageTagStartIdx;
    }

    public void setImageTagEndIdx(long imageTagEndIdx) {
        this.imageTagEndIdx = imageTagEndIdx;
    }

    /**
     * @param imageScalingDefault the value of an ImageScalingDefault
     */
    public void setImageScalingDefault(String imageScalingDefault) {
        this.imageScalingDefault = imageScalingDefault;
    }

    public String getLookupName() {
        return lookupName;
    }

    public void setLookupName(String lookupName) {
        this.lookupName = lookupName;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setImagePathStartIdx(long imagePathStartIdx) {
        this.imagePathStartIdx = imagePathStartIdx;
    }

    public void setImagePathEndIdx(long imagePathEndIdx) {
        this.imagePathEndIdx = imagePathEndIdx;
    }

    public void setFrameName(String frameName) {
        this.frameName = frameName;
    }

    public void setFrameNameStartIdx(long frameNameStartIdx) {
        this.frameNameStartIdx = frameNameStartIdx;
    }

    public void setFrameNameEndIdx(long frameNameEndIdx) {
        this.frameNameEndIdx = frameNameEndIdx;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setWidthStartIdx(long widthStartIdx) {
        this.widthStartIdx = widthStartIdx;
    }

    public void setWidthEndIdx(long widthEndIdx) {
        this.widthEndIdx = widthEndIdx;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setHeightStartIdx(long heightStartIdx) {
        this.heightStartIdx = heightStartIdx;
    }

    public void setHeightEndIdx(long heightEndIdx) {
        this.heightEndIdx = heightEndIdx;
    }

    /**
     * @param barcodeInfo the barcode drawn in place of the image, for a QR code image
     */
    public void setBarcodeInfo(BarcodeInfo barcodeInfo) {
        this.barcodeInfo = barcodeInfo;
    }

    /**
     * @param staticImage true for a frame that has no image prefix, kept as it is but renamed
     */
    public void setStaticImage(boolean staticImage) {
        this.staticImage = staticImage;
    }

    public String getImageScalingDefault() {
        return imageScalingDefault;
    }

    public String getImagePath() {
        return imagePath;
    }

    public long getImagePathStartIdx() {
        return imagePathStartIdx;
    }

    public long getImagePathEndIdx() {
        return imagePathEndIdx;
    }

    public String getFrameName() {
        return frameName;
    }

    public long getFrameNameStartIdx() {
        return frameNameStartIdx;
    }

    public long getFrameNameEndIdx() {
        return frameNameEndIdx;
    }

    public float getWidth() {
        return width;
    }

    public long getWidthStartIdx() {
        return widthStartIdx;
    }

    public long getWidthEndIdx() {
        return widthEndIdx;
    }

    public float getHeight() {
        return height;
    }

    public long getHeightStartIdx() {
        return heightStartIdx;
    }

    public long getHeightEndIdx() {
        return heightEndIdx;
    }

    public BarcodeInfo getBarcodeInfo() {
        return barcodeInfo;
    }

    public boolean isStaticImage() {
        return staticImage;
    }
}
