// Stand-in: Kotlin's kotlin.jvm.internal.Ref.ObjectRef under R8's names (element is called value).
package c4;

public class b {
    public Object value;

    /** R8 merged this class with others of the same shape; the int only says which one (ignored). */
    public b(int classId) {
    }
}
