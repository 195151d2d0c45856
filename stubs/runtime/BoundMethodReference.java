// Stand-in: Kotlin's kotlin.jvm.internal.FunctionReferenceImpl (bound form) under R8's name.
package runtime;

import kotlin.jvm.internal.FunctionReferenceImpl;

/** Subclasses read the bound receiver through the inherited field {@code receiver}. */
public abstract class BoundMethodReference extends FunctionReferenceImpl {
    public BoundMethodReference(int arity, Object receiver, Class owner, String name, String signature) {
        super(arity, receiver, owner, name, signature, 0);
    }
}
