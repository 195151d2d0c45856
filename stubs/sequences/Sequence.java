// Stand-in: Kotlin's kotlin.sequences.Sequence under an invented name.
package sequences;

public interface Sequence<T> extends kotlin.sequences.Sequence<T> {
}
