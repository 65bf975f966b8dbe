/*
 * Draws the view's drawable clipped to a circle instead of using the normal image drawing. On each
 * draw it gets a bitmap from the drawable, either directly or by rendering it. It scales the
 * bitmap to a square one pixel smaller than the view's shorter side. It paints a filled circle and
 * then draws the bitmap with SRC_IN, so only pixels inside the circle remain. The result is drawn
 * at the view's top-left corner.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundedImageView extends AppCompatImageView {
    /**
     * These fields are overwritten on every draw and hold no state between draws.
     */
    Bitmap bitmap = null;
    Canvas canvas;
    Drawable drawable;
    BitmapDrawable bitmapDrawable;
    Bitmap roundedBitmap;
    Bitmap sourceBitmap;
    int viewWidth;
    int viewHeight;

    @Override
    protected void onDraw(Canvas canvas1) {
        drawable = getDrawable();
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();
        // With no drawable, or a view not yet laid out, nothing at all is drawn, because
        // super.onDraw is never called.
        if (drawable == null)
            return;

        if ((viewWidth == 0) || (viewHeight == 0))
            return;

        final Bitmap bmp;

        // Uses a bitmap drawable's own bitmap. Any other drawable is rendered into a new bitmap at
        // its intrinsic size, or into a 1×1 bitmap when it has no intrinsic size.
        if ((drawable instanceof BitmapDrawable) && (bitmapDrawable = (BitmapDrawable) drawable).getBitmap() != null) {
            bmp = bitmapDrawable.getBitmap();
        } else {
            if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            else
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            bmp = bitmap;

        }

        // Works on a mutable ARGB_8888 copy, so the drawable's own bitmap is never altered.
        Bitmap convertBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);

        // The diameter is the shorter side minus one. For example, a 100×80 view gives a 79×79
        // square. A non-square source is stretched to fit, not cropped.
        viewWidth = viewWidth <= viewHeight ? viewWidth : viewHeight;
        int diameter = viewWidth;
        diameter -= 1;
        viewWidth = diameter;
        if ((convertBitmap.getWidth() != diameter) || (convertBitmap.getHeight() != diameter))
            convertBitmap = Bitmap.createScaledBitmap(convertBitmap, diameter, diameter, false);
        sourceBitmap = convertBitmap;
        roundedBitmap = Bitmap.createBitmap(convertBitmap.getWidth(),
                sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(roundedBitmap);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, sourceBitmap.getWidth(),
                sourceBitmap.getHeight());

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Starts from a fully transparent bitmap, so the corners outside the circle stay
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);

        paint.setColor(Color.parseColor("#BAB399"));
        // Centre and radius use integer halves. For example, a diameter of 79 gives a centre at
        // 39.7 and a radius of 39.1.
        canvas.drawCircle(
                sourceBitmap.getWidth() / 2 + 0.7F,
                sourceBitmap.getHeight() / 2 + 0.7F,
                sourceBitmap.getWidth() / 2 + 0.1F, paint);
        // SRC_IN keeps source pixels only where the circle was painted, and the circle's colour is
        // replaced by the image.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sourceBitmap, rect, rect, paint);

        canvas1.drawBitmap(roundedBitmap, 0, 0, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
