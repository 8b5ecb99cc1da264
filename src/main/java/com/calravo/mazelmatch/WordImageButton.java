package com.calravo.mazelmatch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button that writes its content description over its image: the stand-in art is a plain shape, and the
 * word tells what the button does. Shown and hidden with the button.
 */
public class WordImageButton extends AppCompatImageButton {
    private static final float WORD_SIZE_SP = 11;
    private final Paint wordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        wordPaint.setColor(Color.WHITE);
        wordPaint.setFakeBoldText(true);
        wordPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getContentDescription() == null) {
            return;
        }
        String word = getContentDescription().toString();
        float density = getResources().getDisplayMetrics().density;
        // The space for the word is the content width less 4dp, about 2dp clear on each side.
        float room = getWidth() - getPaddingLeft() - getPaddingRight() - 4 * density;
        // The size is set again on every draw, so a shrink made for an earlier, narrower width
        // does not stay.
        wordPaint.setTextSize(WORD_SIZE_SP * getResources().getDisplayMetrics().scaledDensity);
        float width = wordPaint.measureText(word);
        if (width > room) {
            // Text width grows in step with text size, so scaling by room / width makes the word
            // just fit. A 60px word with 45px of room is drawn at 0.75 of its size.
            wordPaint.setTextSize(wordPaint.getTextSize() * room / width);
        }
        // ascent is negative and descent positive, so taking away their mean puts the middle of
        // the glyphs on the middle of the padded area.
        float centreY = (getHeight() + getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawText(word, (getWidth() + getPaddingLeft() - getPaddingRight()) / 2f,
                centreY - (wordPaint.ascent() + wordPaint.descent()) / 2, wordPaint);
    }
}
