// Stand-in: emoji2's EmojiSpan (the span an emoji is drawn with) under R8's name.
package androidx.emoji2.text;

import android.text.style.ReplacementSpan;

public abstract class z_2 extends ReplacementSpan {
}
