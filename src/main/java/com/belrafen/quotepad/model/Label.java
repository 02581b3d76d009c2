package com.belrafen.quotepad.model;

/**
 * Label has no setters. Note.getLabels passes the category selection as colorId.
 */
public class Label {

    private String text = null;
    private int checkedFlagA = -1, color = -1;

    public Label(String labelText, int colorId) {
        this.text = labelText;
        this.color = colorId;
    }

    public int getCheckedFlagA() {
        return checkedFlagA;
    }

    public int getColor() {
        return color;
    }

    public String getText() {
        return text;
    }

    public Label(String labelText, int colorId, int checkedFlag) {
        this.text = labelText;
        this.color = colorId;
        this.checkedFlagA = checkedFlag;
    }

}
