// Stand-in: an emoji2-package class R8 merged (kind selects the merged role); the repo shows only its constructor.
package androidx.emoji2.text;

import android.content.Context;

public final class p {
    public final Context a;
    public final int b;

    public p(Context context, int kind) {
        this.a = context;
        this.b = kind;
    }
}
