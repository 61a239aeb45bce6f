/*
 * Carries one text box's state as a plain Serializable value: its string, text size, left/top
 * position, text color, box height, and a previous height, previous width and orientation. Callers
 * read and update it only through getters and setters, which check no value. Equality and hashing
 * rest on six fields and leave out previousHeight, previousWidth and orientation, so two instances
 * that differ only in those compare equal and hash alike.
 */
package com.pridato.android.presentation.domain;

import java.io.Serializable;
import java.util.Objects;

public class TextBoxMetadata implements Serializable {
    private String content;
    private float textSize;

    private float left;
    private float top;

    private int boxHeight;
    private int textColor;

    private int previousHeight;
    private int previousWidth;
    private int orientation;

    /**
     * Arguments come in a different order than the fields are declared: orientation comes before
     * previousHeight and previousWidth, so swapping those ints at a call site compiles silently.
     */
    public TextBoxMetadata(float left, float top, int textColor, String content, float textSize, int boxHeight, int orientation, int previousHeight, int previousWidth){
        this.left = left;
        this.top = top;
        this.textColor = textColor;
        this.content = content;
        this.textSize = textSize;
        this.boxHeight = boxHeight;
        this.previousHeight = previousHeight;
        this.previousWidth = previousWidth;
        this.orientation = orientation;
    }

    public int getBoxHeight() {
        return boxHeight;
    }

    public void setBoxHeight(int boxHeight) {
        this.boxHeight = boxHeight;
    }

    public int getPreviousHeight() {
        return previousHeight;
    }

    public void setPreviousHeight(int previousHeight) {
        this.previousHeight = previousHeight;
    }

    public int getPreviousWidth() {
        return previousWidth;
    }

    public void setPreviousWidth(int previousWidth) {
        this.previousWidth = previousWidth;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    /**
     * Float.compare is used rather than == so NaN matches NaN and +0.0f differs from -0.0f;
     * Objects.equals lets content be null on either side.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TextBoxMetadata that = (TextBoxMetadata) o;
        if (Float.compare(that.left, left) != 0) return false;
        if (Float.compare(that.top, top) != 0) return false;
        if (textColor != that.textColor) return false;
        if (Float.compare(that.textSize, textSize) != 0) return false;
        if (boxHeight != that.boxHeight) return false;
        return Objects.equals(content, that.content);
    }

    /**
     * Combines the same six fields as equals with the multiplier 31. Because -0.0f != +0.0f is
     * false, both zeros hash as 0, which stays consistent with equals treating them as different.
     */
    @Override
    public int hashCode() {
        int result = (left != +0.0f ? Float.floatToIntBits(left) : 0);
        result = 31 * result + (top != +0.0f ? Float.floatToIntBits(top) : 0);
        result = 31 * result + textColor;
        result = 31 * result + (content != null ? content.hashCode() : 0);
        result = 31 * result + (textSize != +0.0f ? Float.floatToIntBits(textSize) : 0);
        result = 31 * result + boxHeight;
        return result;
    }

    /**
     * Prints the same six fields as equals, so the previous dimensions and orientation never show
     * up in logs.
     */
    @Override
    public String toString() {
        return "TextBoxMetadata{" +
                "left=" + left +
                ", top=" + top +
                ", textColor=" + textColor +
                ", content='" + content + '\'' +
                ", textSize=" + textSize +
                ", boxHeight=" + boxHeight +
                '}';
    }
}
