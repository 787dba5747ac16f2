/*
 * Returns the control bitmap unchanged for German. For other languages it patches a mutable
 * ARGB_8888 copy: each of four German labels is covered by stretching a 5-pixel-wide slice of the
 * source over it, and centred bold English text is drawn on top. All rectangles and baselines are
 * fixed pixel positions in the source bitmap.
 */
package de.calnenia.ptt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/** Overlays English labels on the German control bitmap. */
final class EnglishFace {
    public static Bitmap localize(Bitmap source) {
        if (Language.german) return source;                    // German needs no literal patch

        // Patches go onto the copy, while background slices are always read from the untouched
        // source.
        Bitmap patched = source.copy(Bitmap.Config.ARGB_8888, true);
        if (patched == null) return source;                   // copy failed: keep the original
        Canvas canvas = new Canvas(patched);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xffe6e8eb);

        // Each label: stretch a background strip over the old text, then draw the English one.
        canvas.drawBitmap(source, new Rect(660, 642, 665, 682), new Rect(677, 642, 783, 682), null);
        // The y value is the text baseline, which sits inside the covered strip.
        paint.setTextSize(32); canvas.drawText("MENU", 730, 673, paint);

        canvas.drawBitmap(source, new Rect(465, 848, 470, 874), new Rect(468, 848, 556, 874), null);
        paint.setTextSize(20); canvas.drawText("MODULE", 512, 868, paint);

        canvas.drawBitmap(source, new Rect(447, 1248, 452, 1280), new Rect(455, 1248, 583, 1280), null);
        paint.setTextSize(25); canvas.drawText("0 MENU", 519, 1273, paint);

        canvas.drawBitmap(source, new Rect(302, 1362, 307, 1410), new Rect(345, 1362, 679, 1410), null);
        paint.setTextSize(46); canvas.drawText("PTT · HOLD", 512, 1402, paint);
        return patched;
    }
}
