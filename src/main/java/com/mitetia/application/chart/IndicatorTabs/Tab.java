/*
 * Identifies a tab by a fixed ID and carries mutable display text and an arbitrary tag object. The
 * setters return this, so calls can be chained.
 */
package com.mitetia.application.chart.IndicatorTabs;

public class Tab {

    public final String ID;
    /**
     * Stays null when only the ID constructor is used.
     */
    private String mText;
    private Object mTag = null;

    public Tab(String id) {
        ID = id;
    }

    public Tab(String id, String text) {
        ID = id;
        mText = text;
    }

    public Tab(String id, String text, Object tag) {
        ID = id;
        mText = text;
        mTag = tag;
    }

    public Tab setText(String newText) {
        mText = newText;
        return this;
    }

    public String getText() {
        return mText;
    }

    public Tab setTag(Object newTag) {
        mTag = newTag;
        return this;
    }

    public Object getTag() { return mTag; }
}
