// Stand-in: androidx ActivityResultRegistry.CallbackAndContract under R8's names (a = callback, b = contract).
package androidx.activity.result;

import app.vpn.AppUtils;

public final class f_2 {
    public final c_2 a;
    /** The contract: R8 merged ActivityResultContract into app.vpn.AppUtils (parseResult, createIntent). */
    public final AppUtils b;

    public f_2(c_2 callback, AppUtils contract) {
        this.a = callback;
        this.b = contract;
    }
}
