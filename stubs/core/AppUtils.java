// Stand-in: androidx TypefaceCompat's font-info impl and EmojiCompat.MetadataRepoLoaderCallback, merged by R8 under one name.
package core;

import android.content.Context;
import android.graphics.Typeface;
import android.os.ParcelFileDescriptor;

import androidx.emoji2.text.w_2;

import app.fontinfo.FontInfo;

import java.io.IOException;

public class AppUtils {
    /**
     * createFromFontInfo: the font nearest to style (bold asks for weight 700, else 400; italic
     * asks for italic), read from its provider URI; null when none can be opened.
     */
    public Typeface createTypeface(Context context, FontInfo[] fonts, int style) {
        int weight = (style & Typeface.BOLD) != 0 ? 700 : 400;
        boolean italic = (style & Typeface.ITALIC) != 0;
        FontInfo best = null;
        int bestScore = Integer.MAX_VALUE;
        for (FontInfo font : fonts) {
            int score = Math.abs(font.weight - weight) * 2 + (font.italic == italic ? 0 : 1);
            if (score < bestScore) {
                best = font;
                bestScore = score;
            }
        }
        if (best == null) {
            return null;
        }
        try (ParcelFileDescriptor file = context.getContentResolver().openFileDescriptor(best.uri, "r", null)) {
            if (file == null) {
                return null;
            }
            return new Typeface.Builder(file.getFileDescriptor())
                    .setTtcIndex(best.ttcIndex)
                    .setWeight(best.weight)
                    .setItalic(best.italic)
                    .build();
        } catch (IOException e) {
            return null;
        }
    }

    /** onLoaded: a load callback overrides it; the typeface role has nobody to tell. */
    public void initEmojiCompat(w_2 metadataRepo) {
    }

    /** onFailed: a load callback overrides it; the typeface role has nobody to tell. */
    public void onFailure(Throwable error) {
    }
}
