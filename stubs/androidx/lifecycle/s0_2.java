// Stand-in: androidx.lifecycle.ViewModelProvider.Factory under R8's names (b = create).
package androidx.lifecycle;

public interface s0_2 {
    p0_2 b(Class modelClass);
}
