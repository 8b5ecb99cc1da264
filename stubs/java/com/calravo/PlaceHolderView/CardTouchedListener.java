// Stand-in for the swipe-card library the app was written against (see README): told when a card is tapped.
package com.calravo.PlaceHolderView;

public interface CardTouchedListener {
    void onCardTouched();
}
