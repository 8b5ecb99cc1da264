// Stand-in for the swipe-card library the app was written against (see README): one card (picture and text),
// with the decor's bookmark and swipe-message overlays.
package com.calravo.PlaceHolderView;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class TinderCard {
    final FrameLayout cardView;
    final String details;
    private final View bookmarkView;
    private final View swipeInMsgView;
    private final View swipeOutMsgView;
    CardTouchedListener cardTouchedListener;

    public TinderCard(Context context, String imageUrl, String details, SwipePlaceHolderView parent) {
        this.details = details;
        SwipeDecor decor = parent.getBuilder().swipeDecor;
        cardView = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(decor.viewWidth, decor.viewHeight, decor.viewGravity | Gravity.CENTER_HORIZONTAL);
        params.topMargin = decor.marginTop;
        cardView.setLayoutParams(params);
        cardView.setBackgroundColor(0xFFFFFFFF);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        content.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        TextView textView = new TextView(context);
        textView.setText(details);
        textView.setPadding(16, 8, 16, 8);
        content.addView(textView);
        cardView.addView(content);
        Glide.with(context).load(imageUrl).into(imageView);

        LayoutInflater inflater = LayoutInflater.from(context);
        bookmarkView = addOverlay(inflater, decor.bookmarkLayoutId, Gravity.TOP | Gravity.END);
        swipeInMsgView = addOverlay(inflater, decor.swipeInMsgLayoutId, Gravity.TOP | Gravity.START);
        swipeOutMsgView = addOverlay(inflater, decor.swipeOutMsgLayoutId, Gravity.TOP | Gravity.END);
    }

    private View addOverlay(LayoutInflater inflater, int layoutId, int gravity) {
        if (layoutId == 0) {
            return null;
        }
        View overlay = inflater.inflate(layoutId, cardView, false);
        overlay.setVisibility(View.GONE);
        cardView.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity));
        return overlay;
    }

    public void addCardTouchedListener(CardTouchedListener listener) {
        cardTouchedListener = listener;
    }

    public View getView() {
        return cardView;
    }

    boolean isBookmarkVisible() {
        return bookmarkView != null && bookmarkView.getVisibility() == View.VISIBLE;
    }

    void setBookmarkVisible(boolean visible) {
        if (bookmarkView != null) {
            bookmarkView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows the message of the side the card is being dragged to; 0 hides both. */
    void showSwipeMessage(float dragX) {
        if (swipeInMsgView != null) {
            swipeInMsgView.setVisibility(dragX > 0 ? View.VISIBLE : View.GONE);
        }
        if (swipeOutMsgView != null) {
            swipeOutMsgView.setVisibility(dragX < 0 ? View.VISIBLE : View.GONE);
        }
    }
}
