// Stand-in: emoji2's FontRequestEmojiCompatConfig (an EmojiCompat config around its metadata loader) under R8's name.
package androidx.emoji2.text;

public final class u_2 {
    public final t_2 a;

    public u_2(t_2 loader) {
        this.a = loader;
    }
}
