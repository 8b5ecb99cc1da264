// Stand-in for the swipe-card library the app was written against (see README): told when a card leaves the stack.
package com.calravo.PlaceHolderView;

public interface ItemRemovedListener {
    void onItemRemoved(int count, boolean isSwipeIn);
}
