// Stand-in: Kotlin's kotlin.jvm.internal.Ref.ObjectRef under R8's names (element is called value).
package internal;

public final class ValueRef extends c4.b {
    public ValueRef(int classId) {
        super(classId);
    }
}
