// Stand-in: androidx.credentials.Credential under R8's name.
package c0;

import android.os.Bundle;

public abstract class g_2 {
    public final String type;
    public final Bundle data;

    public g_2(String type, Bundle data) {
        this.type = type;
        this.data = data;
    }
}
