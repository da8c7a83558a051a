/*
 * Holds one entry of a navigation drawer tree: a fixed id and action id, a changeable label and
 * tag, an optional group image, and a list of child entries. The constructors differ in how they
 * set up the child list. The three-argument form leaves it null, the tag and image forms start an
 * empty list, and the list and array forms use the given children. Children are added and read
 * through the list held here, so changes made through getChildren show up in getChildCount and
 * getChild.
 */
package com.mitetia.t4android;

import java.util.ArrayList;
import java.util.List;

/**
 * Each navigation drawer item is modeled with this class
 */
public class NavDrawerMenuItem {
    private final long mMenuItemId;
    /**
     * Boxed, so an entry may carry no action id.
     */
    private final Integer mActionId;
    private String mLabel;
    private Object mTag;
    private List<NavDrawerMenuItem> mChildren;
    /**
     * Set only by the groupImage constructor and null otherwise.
     */
    private Integer mGroupImage = null;

	public NavDrawerMenuItem(long menuItemId, Integer actionId, String label) {
		mMenuItemId = menuItemId;
		mActionId = actionId;
		mLabel = label;
        mTag = null;
	}

    public NavDrawerMenuItem(long menuItemId, Integer actionId, String label, Object tag) {
        mMenuItemId = menuItemId;
        mActionId = actionId;
        mLabel = label;
        mTag = tag;
        mChildren = new ArrayList<NavDrawerMenuItem>();
    }

    public NavDrawerMenuItem(long menuItemId, Integer actionId, String label, Object tag, int groupImage) {
        mMenuItemId = menuItemId;
        mActionId = actionId;
        mLabel = label;
        mTag = tag;
        mChildren = new ArrayList<NavDrawerMenuItem>();
        mGroupImage = groupImage;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up here.
     */
    public NavDrawerMenuItem(long menuItemId, Integer actionId, String label, Object tag, List<NavDrawerMenuItem> children) {
        mMenuItemId = menuItemId;
        mActionId = actionId;
        mLabel = label;
        mTag = tag;
        mChildren = children;
    }

    /**
     * Copies the array's items into a new list, so later changes to the array are not seen.
     */
    public NavDrawerMenuItem(long menuItemId, Integer actionId, String label, Object tag, NavDrawerMenuItem[] children) {
        mMenuItemId = menuItemId;
        mActionId = actionId;
        mLabel = label;
        mTag = tag;
        mChildren = new ArrayList<NavDrawerMenuItem>();
        for (NavDrawerMenuItem child : children) {
        	mChildren.add(child);
        }
    }

    public String toString() {
        // The action id is labelled AlertAction in this text.
        return "Id: " + mMenuItemId + ", AlertAction: " + mActionId + ", Label: " + mLabel + ", Tag: " + mTag;
    }

    public void addChild(NavDrawerMenuItem child) {
        mChildren.add(child);
    }

    public long getMenuId() {
        return mMenuItemId;
    }

    public Integer getActionId() {
        return mActionId;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public int getChildCount() {
        return mChildren.size();
    }

    public NavDrawerMenuItem getChild(int i) {
        return mChildren.get(i);
    }

    public List<NavDrawerMenuItem> getChildren() {
        return mChildren;
    }

    public Integer getGroupImage() {
        return mGroupImage;
    }

    /**
     * Every entry reports itself as enabled.
     */
    public boolean isEnabled() {
        return true;
    }
}
