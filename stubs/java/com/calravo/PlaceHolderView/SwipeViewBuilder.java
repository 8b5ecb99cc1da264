// Stand-in for the swipe-card library the app was written against (see README): the stack's settings.
package com.calravo.PlaceHolderView;

public class SwipeViewBuilder {
    int swipeType;
    int displayViewCount = 2;
    boolean isUndoEnabled;
    float widthSwipeDistFactor = 3f;
    float heightSwipeDistFactor = 3f;
    SwipeDecor swipeDecor = new SwipeDecor();

    public SwipeViewBuilder setSwipeType(int swipeType) { this.swipeType = swipeType; return this; }
    public SwipeViewBuilder setDisplayViewCount(int count) { this.displayViewCount = count; return this; }
    public SwipeViewBuilder setIsUndoEnabled(boolean isUndoEnabled) { this.isUndoEnabled = isUndoEnabled; return this; }
    public SwipeViewBuilder setWidthSwipeDistFactor(float factor) { this.widthSwipeDistFactor = factor; return this; }
    public SwipeViewBuilder setHeightSwipeDistFactor(float factor) { this.heightSwipeDistFactor = factor; return this; }
    public SwipeViewBuilder setSwipeDecor(SwipeDecor swipeDecor) { this.swipeDecor = swipeDecor; return this; }
}
