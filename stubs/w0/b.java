// Stand-in: the ViewModel that RetryPolicy's factory creates (a library ViewModel under R8's name; no member is used).
package w0;

import androidx.lifecycle.p0_2;

public final class b extends p0_2 {
}
