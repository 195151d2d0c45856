// Stand-in: androidx.lifecycle.ViewModel under R8's name.
package androidx.lifecycle;

public abstract class p0_2 {
}
