/*
 * Puts a bitmap read from a content URI on an image view, with a drawn placeholder when none can
 * be read, and can crop any bitmap to a circle. Every read goes through readBitmap, which turns
 * each failure into null, so the loaders do not throw on a bad URI.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.InputStream;

/** Loads contact photos into image views, with a round initial-letter picture when there is none. */
public class ImageUtil {
    /**
     * Background colours for the letter image; the colour depends only on the letter, so an
     * initial always gets the same colour.
     */
    private static final int[] COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFFB8C00, 0xFF00897B};

    /** Shows the photo at uri, or the first letter of name when uri is null or unreadable. */
    public static void loadImageWithFallback(Context context, String uri, ImageView view, String name) {
        Bitmap photo = uri == null ? null : readBitmap(context, uri);
        view.setImageBitmap(photo != null ? photo : letterImage(name));
    }

    /** Shows the image at uri, or the placeholder resource when uri is null or unreadable. */
    public static void loadImage(Context context, String uri, ImageView view, int placeholderRes) {
        Bitmap photo = uri == null ? null : readBitmap(context, uri);
        if (photo != null) view.setImageBitmap(photo);
        else view.setImageResource(placeholderRes);
    }

    private static Bitmap readBitmap(Context context, String uri) {
        // try-with-resources closes the stream. Any exception while opening or reading gives null,
        // and decodeStream itself returns null for data it cannot decode.
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** The bitmap cut to the largest centred circle. */
    public static Bitmap toCircle(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix m = new android.graphics.Matrix();
        // Moves the shader so that the crop is centred: for a 200x100 bitmap, size is 100 and the
        // image shifts 50 pixels left.
        m.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(m);
        paint.setShader(shader);
        new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return out;
    }

    private static Bitmap letterImage(String name) {
        int size = 96;
        // Only the first character is drawn, and a null or empty name shows a question mark.
        String letter = TextUtils.isEmpty(name) ? "?" : name.substring(0, 1).toUpperCase();
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Math.abs keeps the index non-negative. For one character the hash is its char code, so
        // 'A' (65) picks COLORS[65 % 6], which is COLORS[5].
        paint.setColor(COLORS[Math.abs(letter.hashCode()) % COLORS.length]);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        // The baseline is lowered by half of ascent plus descent, which centres the glyph
        // vertically on the circle's middle.
        canvas.drawText(letter, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return out;
    }
}
