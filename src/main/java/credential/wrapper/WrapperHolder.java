/*
 * Keeps one HaloEmpiricalCounts reference in a final field set at construction.
 */
package credential.wrapper;

import app.protection.HaloEmpiricalCounts;

public final class WrapperHolder {
    public final HaloEmpiricalCounts counts;

    public WrapperHolder(HaloEmpiricalCounts counts) {
        this.counts = counts;
    }
}
