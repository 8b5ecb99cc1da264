// Stand-in for the swipe-card library the app was written against (see README): a stack of cards, the front one on top,
// swiped in (right) or out (left) by touch or by doSwipe, with undo of the last swipe.
package com.calravo.PlaceHolderView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipePlaceHolderView extends FrameLayout {
    private final SwipeViewBuilder builder = new SwipeViewBuilder();
    private final List<TinderCard> cards = new ArrayList<>();
    private final List<ItemRemovedListener> removedListeners = new ArrayList<>();
    private TinderCard lastSwiped;
    private boolean touchSwipe;
    private boolean locked;

    public SwipePlaceHolderView(Context context) {
        super(context);
    }

    public SwipePlaceHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeViewBuilder getBuilder() {
        return builder;
    }

    public void enableTouchSwipe() {
        touchSwipe = true;
    }

    public void unlockViews() {
        locked = false;
    }

    public void addItemRemoveListener(ItemRemovedListener listener) {
        removedListeners.add(listener);
    }

    /** Puts the card at the back of the stack. */
    public void addView(TinderCard card) {
        if (card == null || cards.contains(card)) {
            return;
        }
        cards.add(card);
        attach(card, 0);
    }

    private void attach(final TinderCard card, int index) {
        final View view = card.getView();
        view.setOnTouchListener(new OnTouchListener() {
            private float downX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (locked || cards.isEmpty() || cards.get(0) != card) {
                    return false;
                }
                float dx = event.getRawX() - downX;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (touchSwipe) {
                            v.setTranslationX(dx);
                            card.showSwipeMessage(dx);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        v.setTranslationX(0);
                        card.showSwipeMessage(0);
                        if (touchSwipe && Math.abs(dx) > getWidth() / builder.widthSwipeDistFactor) {
                            doSwipe(dx > 0, 0);
                        } else if (Math.abs(dx) < 10 && card.cardTouchedListener != null) {
                            card.cardTouchedListener.onCardTouched();
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
        super.addView(view, index);
    }

    /** Swipes the front card in (right) or out (left). */
    public void doSwipe(boolean isSwipeIn, int speed) {
        if (locked || cards.isEmpty()) {
            return;
        }
        TinderCard card = cards.remove(0);
        super.removeView(card.getView());
        lastSwiped = card;
        for (ItemRemovedListener listener : new ArrayList<>(removedListeners)) {
            listener.onItemRemoved(cards.size(), isSwipeIn);
        }
    }

    /** Brings the last swiped card back to the front; the stack keeps at most the display count. */
    public void undoLastSwipe() {
        if (!builder.isUndoEnabled || lastSwiped == null) {
            return;
        }
        cards.add(0, lastSwiped);
        attach(lastSwiped, getChildCount());
        while (cards.size() > builder.displayViewCount) {
            super.removeView(cards.remove(cards.size() - 1).getView());
        }
    }

    /** The card the last undo brought back. */
    public Object getRestoreResolverOnUndo() {
        TinderCard restored = lastSwiped;
        lastSwiped = null;
        return restored;
    }

    public boolean getBookmarkVisibility() {
        return !cards.isEmpty() && cards.get(0).isBookmarkVisible();
    }

    public void toggleBookmarkVisibility(boolean visible) {
        if (!cards.isEmpty()) {
            cards.get(0).setBookmarkVisible(visible);
        }
    }

    @Override
    public void removeAllViews() {
        cards.clear();
        lastSwiped = null;
        super.removeAllViews();
    }
}
