// Stand-in: a Play services tasks lock object (unidentified helper).
package locks;

public final class Lock {
}
