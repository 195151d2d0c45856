// Stand-in: emoji2's EmojiInputConnection (an InputConnection wrapper) under R8's name.
package s0;

import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

public final class b extends InputConnectionWrapper {
    public b(InputConnection target) {
        super(target, false);
    }
}
