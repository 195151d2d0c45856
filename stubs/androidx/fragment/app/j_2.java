// Stand-in: androidx.fragment.app.DialogFragment under R8's names (U = its dismiss listener, c0 = its dialog).
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;

public class j_2 extends m_2 {
    public DialogInterface.OnDismissListener U;
    public Dialog c0;
}
