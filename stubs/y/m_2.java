// Stand-in: androidx.core.view.OnApplyWindowInsetsListener under R8's names (b = onApplyWindowInsets).
package y;

import android.view.View;

public interface m_2 {
    q0_2 b(View view, q0_2 insets);
}
