// Stand-in: Kotlin's kotlin.jvm.internal.FunctionReferenceImpl under R8's names (d is the bound receiver).
package c4;

import kotlin.jvm.internal.FunctionReferenceImpl;

public abstract class g_2 extends FunctionReferenceImpl {
    public final Object d;

    public g_2(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature, 0);
        this.d = null;
    }

    public g_2(int arity, Object receiver, Class owner, String name, String signature) {
        super(arity, receiver, owner, name, signature, 0);
        this.d = receiver;
    }
}
