// Stand-in: Kotlin's kotlin.jvm.internal.Ref.ObjectRef under R8's names (element is called value).
package runtime;

public final class Holder extends c4.b {
    public Holder(int classId) {
        super(classId);
    }
}
