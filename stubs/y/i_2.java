// Stand-in: androidx KeyEventDispatcher.Component under R8's names (b = superDispatchKeyEvent).
package y;

import android.view.KeyEvent;

public interface i_2 {
    boolean b(KeyEvent event);
}
