/*
 * Stand-in for qapqap TimelineView's org.qap.ctimelineview.TimelineRow, which can't be had here:
 * the library is served only by JitPack, which this build can't reach. The setters the app calls
 * and the getters TimelineViewAdapter reads.
 */
package org.qap.ctimelineview;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Date;

/** One event of a timeline: what TimelineViewAdapter shows in a row. Sizes are in dp. */
public class TimelineRow {

    private final int id;
    private Date date;
    private String title = "";
    private String description = "";
    private Bitmap image;
    private int bellowLineColor = Color.GRAY;
    private int bellowLineSize = 2;
    private int imageSize = 32;
    private int dateColor = Color.GRAY;
    private int titleColor = Color.BLACK;
    private int descriptionColor = Color.DKGRAY;

    public TimelineRow(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    /** Colour of the line drawn below the image, down to the next row. */
    public int getBellowLineColor() {
        return bellowLineColor;
    }

    public void setBellowLineColor(int bellowLineColor) {
        this.bellowLineColor = bellowLineColor;
    }

    /** Width of that line, in dp. */
    public int getBellowLineSize() {
        return bellowLineSize;
    }

    public void setBellowLineSize(int bellowLineSize) {
        this.bellowLineSize = bellowLineSize;
    }

    /** Width and height of the image, in dp. */
    public int getImageSize() {
        return imageSize;
    }

    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    public int getDateColor() {
        return dateColor;
    }

    public void setDateColor(int dateColor) {
        this.dateColor = dateColor;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public int getDescriptionColor() {
        return descriptionColor;
    }

    public void setDescriptionColor(int descriptionColor) {
        this.descriptionColor = descriptionColor;
    }
}
