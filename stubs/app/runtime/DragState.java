// Stand-in: Kotlin's kotlin.jvm.internal.Ref.FloatRef under R8's names (element is called startY).
package app.runtime;

public final class DragState {
    public float startY;
}
