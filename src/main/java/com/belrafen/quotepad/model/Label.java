/*
 * Pairs a label's text with a category id and an optional tag id; the two-argument constructor
 * leaves tagId at -1.
 */
package com.belrafen.quotepad.model;

/**
 * Label has no setters. Note.getLabels passes the category id as categoryId.
 */
public class Label {

    private String text = null;
    private int tagId = -1, categoryId = -1;

    public Label(String labelText, int categoryId) {
        this.text = labelText;
        this.categoryId = categoryId;
    }

    public int getTagId() {
        return tagId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getText() {
        return text;
    }

    public Label(String labelText, int categoryId, int tagId) {
        this.text = labelText;
        this.categoryId = categoryId;
        this.tagId = tagId;
    }

}
