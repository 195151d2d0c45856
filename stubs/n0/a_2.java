// Stand-in: the androidx.credentials play-services pre-U credman get controller under R8's name (d = context).
package n0;

import android.content.Context;

public final class a_2 extends i0.c_2 {
    public final Context d;

    public a_2(Context context) {
        this.d = context;
    }
}
