/*
 * Lazily builds a single shared p object, guarded by the INSTANCE monitor so that concurrent first
 * calls create it only once; later calls return the cached one.
 */
package app.emoji;

import android.content.Context;

import androidx.emoji2.text.p;

public final class EmojiHolder {
    public static final EmojiHolder INSTANCE;
    public p compat;

    static { INSTANCE = new EmojiHolder(); }

    public EmojiHolder() { this.compat = null; }

    public static p getEmojiCompat(Context context) {
        EmojiHolder e = INSTANCE;
        synchronized (e) {
            if (e.compat == null) {
                // Falls back to the given context when it has no application context.
                Context ctx = context.getApplicationContext() != null
                        ? context.getApplicationContext() : context;
                e.compat = new p(ctx, 1);
            }
            return e.compat;
        }
    }
}
