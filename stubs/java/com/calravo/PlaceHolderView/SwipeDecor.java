// Stand-in for the swipe-card library the app was written against (see README): how the cards look.
package com.calravo.PlaceHolderView;

import android.view.Gravity;

public class SwipeDecor {
    int marginTop;
    int marginLeft;
    int viewWidth = -1;
    int viewHeight = -1;
    int viewGravity = Gravity.CENTER;
    float relativeScale;
    int swipeInMsgLayoutId;
    int swipeOutMsgLayoutId;
    int bookmarkLayoutId;

    public SwipeDecor setMarginTop(int marginTop) { this.marginTop = marginTop; return this; }
    public SwipeDecor setMarginLeft(int marginLeft) { this.marginLeft = marginLeft; return this; }
    public SwipeDecor setViewWidth(int viewWidth) { this.viewWidth = viewWidth; return this; }
    public SwipeDecor setViewHeight(int viewHeight) { this.viewHeight = viewHeight; return this; }
    public SwipeDecor setViewGravity(int viewGravity) { this.viewGravity = viewGravity; return this; }
    public SwipeDecor setRelativeScale(float relativeScale) { this.relativeScale = relativeScale; return this; }
    public SwipeDecor setSwipeInMsgLayoutId(int layoutId) { this.swipeInMsgLayoutId = layoutId; return this; }
    public SwipeDecor setSwipeOutMsgLayoutId(int layoutId) { this.swipeOutMsgLayoutId = layoutId; return this; }
    public SwipeDecor setBookmarkLayoutId(int layoutId) { this.bookmarkLayoutId = layoutId; return this; }
}
