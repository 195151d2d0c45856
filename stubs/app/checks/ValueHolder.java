// Stand-in: Kotlin's kotlin.jvm.internal.Ref.ObjectRef under R8's names (element is called value).
package app.checks;

public final class ValueHolder extends c4.b {
    public ValueHolder(int classId) {
        super(classId);
    }
}
