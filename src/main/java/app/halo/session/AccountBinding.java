/*
 * Value type around a non-null account id; two bindings are equal exactly when their ids are, so
 * bindings compare by account rather than by instance.
 */
package app.halo.session;

import java.util.Objects;

/**
 * Ties an activation made on an account-bound deployment to that account: device syncs for it
 * need a deployment bound to the same account id.
 */
public final class AccountBinding {
    public final String accountId;

    public AccountBinding(String accountId) {
        this.accountId = Objects.requireNonNull(accountId, "accountId");
    }

    @Override
    public boolean equals(Object other) {
        // "&&" binds tighter than "||", so a different instance matches only if it is an
        // AccountBinding with an equal id.
        return this == other || other instanceof AccountBinding && accountId.equals(((AccountBinding) other).accountId);
    }

    @Override
    public int hashCode() {
        return accountId.hashCode();
    }

    @Override
    public String toString() {
        return "AccountBinding(accountId=" + accountId + ")";
    }
}
