// Stand-in: an R8-merged lambda class (Kotlin lambdas given to stdlib calls); kind selects the body.
package g4;

import app.protection.HaloEmpiricalPhaseContext;

public final class i_2 implements b4.a_2, app.guard.OperationGuard {
    private final int kind;
    private final Object target;

    public i_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object a() {
        switch (kind) {
            case 0:
                // The seed of generateSequence(error) { it.cause }.
                return target;
            case 2:
                // Throws once the probe window has closed.
                return ((HaloEmpiricalPhaseContext) target).remainingWindowMs();
            default:
                throw new IllegalStateException("unknown kind " + kind);
        }
    }

    @Override
    public void check() {
        a();
    }
}
