// Stand-in: androidx.credentials.CustomCredential under R8's name.
package c0;

import android.os.Bundle;

public class n_2 extends g_2 {
    public n_2(Bundle data, String type) {
        super(type, data);
        if (type == null || type.isEmpty()) {
            throw new IllegalArgumentException("type should not be empty");
        }
    }
}
