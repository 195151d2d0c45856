/*
 * Bundles seven screen callbacks into one immutable value, so that the callbacks can be passed
 * around as a single object and compared by value. Every field is set once in the constructor and
 * is never reassigned. Other classes, such as SupportLinkAction, read a field and invoke it
 * directly.
 */
package app.halo.ui;

import app.callback.DispatchTask;
import app.halo.account.AccountActionContinuation;
import app.halo.account.VpnCallbackAdapter;

/** The callbacks triggered by the screen's controls. */
public final class Actions {
    /**
     * The primary control uses a DispatchTask rather than a continuation, so it is the only
     * callback here of that type.
     */
    public final DispatchTask onPrimary;
    public final AccountActionContinuation onOpenSettings;
    public final AccountActionContinuation onToggleKillSwitch;
    public final AccountActionContinuation onCheckUpdates;
    public final AccountActionContinuation onRefresh;
    /**
     * Unlike the other callbacks, this one receives an argument: SupportLinkAction passes it a
     * page address string.
     */
    public final VpnCallbackAdapter onOpenWebsite;
    public final AccountActionContinuation onDeleteAccount;

    public Actions(DispatchTask onPrimary, AccountActionContinuation onOpenSettings, AccountActionContinuation onToggleKillSwitch,
                   AccountActionContinuation onCheckUpdates, AccountActionContinuation onRefresh, VpnCallbackAdapter onOpenWebsite,
                   AccountActionContinuation onDeleteAccount) {
        this.onPrimary = onPrimary;
        this.onOpenSettings = onOpenSettings;
        this.onToggleKillSwitch = onToggleKillSwitch;
        this.onCheckUpdates = onCheckUpdates;
        this.onRefresh = onRefresh;
        this.onOpenWebsite = onOpenWebsite;
        this.onDeleteAccount = onDeleteAccount;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Actions)) return false;
        Actions that = (Actions) other;
        // Compares every field with equals in declaration order and stops at the first mismatch.
        // Each field is dereferenced directly, so all seven must be non-null for equality and
        // hashing to work.
        return onPrimary.equals(that.onPrimary)
                && onOpenSettings.equals(that.onOpenSettings)
                && onToggleKillSwitch.equals(that.onToggleKillSwitch)
                && onCheckUpdates.equals(that.onCheckUpdates)
                && onRefresh.equals(that.onRefresh)
                && onOpenWebsite.equals(that.onOpenWebsite)
                && onDeleteAccount.equals(that.onDeleteAccount);
    }

    @Override
    public final int hashCode() {
        // Folds the field hashes in the same order that equals compares them, multiplying by 31
        // between steps. Objects that are equal therefore hash equally.
        int result = onPrimary.hashCode() * 31;
        result = (onOpenSettings.hashCode() + result) * 31;
        result = (onToggleKillSwitch.hashCode() + result) * 31;
        result = (onCheckUpdates.hashCode() + result) * 31;
        result = (onRefresh.hashCode() + result) * 31;
        result = (onOpenWebsite.hashCode() + result) * 31;
        return onDeleteAccount.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Actions(onPrimary=" + onPrimary + ", onOpenSettings=" + onOpenSettings + ", onToggleKillSwitch=" + onToggleKillSwitch
                + ", onCheckUpdates=" + onCheckUpdates + ", onRefresh=" + onRefresh + ", onOpenWebsite=" + onOpenWebsite
                + ", onDeleteAccount=" + onDeleteAccount + ")";
    }
}
