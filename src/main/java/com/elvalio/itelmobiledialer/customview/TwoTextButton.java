/*
 * A button that draws two strings side by side, a large left text and a half-size right text, on
 * top of the normal button drawing. Both strings come from the leftText and rightText styled
 * attributes in the constructor. Sizes and positions are worked out on each draw from the view's
 * height and width, using the sample strings "2 " and "ABC".
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Button;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

public class TwoTextButton extends Button {

    private String leftText;
    private String rightText;
    /**
     * Static, so these values are shared by every instance and are recomputed by each instance's
     * onDraw before use.
     */
    private static TextPaint largePaint;
    private static TextPaint smallPaint;
    private static int textY;
    private static int firstTextX;
    private static int secondTextX;

// ------------------------------------------------------------------------
// Constructs a new TwoTextButton, reading both texts from the styled attributes
//
// @param context
// @param attrs
// ------------------------------------------------------------------------

    public TwoTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TwoTextButton, 0, 0);
        leftText = a.getString(R.styleable.TwoTextButton_leftText);
        rightText = a.getString(R.styleable.TwoTextButton_rightText);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Draws the button's background and any standard text first, then the two strings are
        // painted over them.
        super.onDraw(canvas);
        int canvas_width = this.getWidth();
        int canvas_height = this.getHeight();
        // The large text is 60% of the height, and the small text is half of that. For example, a
        // height of 90 gives sizes of 54 and 27.
        float large_text_size = canvas_height * 0.6f;
        largePaint = new TextPaint();
        largePaint.setAntiAlias(true);
        largePaint.setTextSize(large_text_size);
        largePaint.setColor(Color.BLACK);
        largePaint.setTextAlign(Paint.Align.LEFT);

        smallPaint = new TextPaint(largePaint);
        smallPaint.setTextSize(large_text_size / 2);

        // The cast applies to the whole difference before the integer division by 3. For example,
        // a width of 300 with "2 " measuring 60 and "ABC" measuring 60 gives a left margin of 60.
        int left_margin = (int) (canvas_width - largePaint.measureText("2 ") - smallPaint
                .measureText("ABC")) / 3;

        firstTextX = left_margin;
        // The right text starts where the sample "2 " would end, whatever the actual left text is.
        secondTextX = (int) (left_margin + largePaint.measureText("2 "));
// vertical position from the digit's height
        Rect charBounds = new Rect();
        largePaint.getTextBounds("2", 0, 1, charBounds);
        int charHeight = charBounds.height();

        // The baseline centres the height of a digit vertically. For example, a height of 90 and a
        // digit height of 40 give a baseline at 65.
        textY = (canvas_height + charHeight) / 2;


// write the text
        canvas.drawText(leftText, firstTextX, textY, largePaint);
        canvas.drawText(rightText, secondTextX, textY, smallPaint);
    }

}
