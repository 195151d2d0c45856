// Stand-in: androidx.appcompat.widget.AppCompatTextView under R8's name.
package h;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Plain TextView, without AppCompatTextView's tinting.
 */
public class c1_2 extends TextView {
    public c1_2(Context context) {
        super(context);
    }

    public c1_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
