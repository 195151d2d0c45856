// Stand-in: Kotlin's kotlin.NoWhenBranchMatchedException under an invented name.
package errors;

import kotlin.NoWhenBranchMatchedException;

public final class UnmatchedBranchException extends NoWhenBranchMatchedException {
    public UnmatchedBranchException() {
        super();
    }
}
