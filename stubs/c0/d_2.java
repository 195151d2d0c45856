// Stand-in: androidx.credentials CreatePassword/CreateDigital/CreateCustom responses, merged by R8.
package c0;

import android.os.Bundle;

public final class d_2 extends c_2 {
    public d_2(Bundle data, String type) {
        super(type, data);
    }
}
