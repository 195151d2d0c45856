/*
 * Bundles eight callbacks, from onPrimary to onOpenWebsite, into one immutable value. equals and
 * hashCode walk all eight fields in declaration order and call each field's own equals and
 * hashCode, so every field must be non-null. Two bundles match only when each callback compares
 * equal to its counterpart, which depends on how those callback types define equality. toString
 * lists the fields under the "Actions(" prefix.
 */
package app.halo.ui;

import app.halo.account.AccountActionContinuation;
import app.halo.account.ActivityFlagAction;
import app.halo.account.ActivityServiceFactory;
import app.halo.account.VpnCallbackAdapter;

public final class PaywallActions {

    public final ActivityServiceFactory onPrimary;

    public final VpnCallbackAdapter onSelectPlan;

    public final ActivityServiceFactory onRestoreSubscription;

    public final ActivityServiceFactory onRetry;

    public final ActivityFlagAction onSignOut;

    public final AccountActionContinuation onOpenSettings;

    public final AccountActionContinuation onDeleteAccount;

    public final VpnCallbackAdapter onOpenWebsite;

    public PaywallActions(ActivityServiceFactory onPrimary, VpnCallbackAdapter onSelectPlan, ActivityServiceFactory onRestoreSubscription, ActivityServiceFactory onRetry, ActivityFlagAction onSignOut, AccountActionContinuation onOpenSettings, AccountActionContinuation onDeleteAccount, VpnCallbackAdapter onOpenWebsite) {
        this.onPrimary = onPrimary;
        this.onSelectPlan = onSelectPlan;
        this.onRestoreSubscription = onRestoreSubscription;
        this.onRetry = onRetry;
        this.onSignOut = onSignOut;
        this.onOpenSettings = onOpenSettings;
        this.onDeleteAccount = onDeleteAccount;
        this.onOpenWebsite = onOpenWebsite;
    }

    /**
     * Checks the fields in declaration order and stops at the first mismatch; an argument that is
     * not a PaywallActions, null included, gives false.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof PaywallActions) {
            PaywallActions paywallActions = (PaywallActions) obj;
            if (this.onPrimary.equals(paywallActions.onPrimary) && this.onSelectPlan.equals(paywallActions.onSelectPlan) && this.onRestoreSubscription.equals(paywallActions.onRestoreSubscription) && this.onRetry.equals(paywallActions.onRetry) && this.onSignOut.equals(paywallActions.onSignOut) && this.onOpenSettings.equals(paywallActions.onOpenSettings) && this.onDeleteAccount.equals(paywallActions.onDeleteAccount) && this.onOpenWebsite.equals(paywallActions.onOpenWebsite)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Builds the usual 31-based polynomial: onPrimary is multiplied by 31 seven times and
     * onOpenWebsite is added last without a multiply. With every field hashing to 1, the result is
     * 31^7 + 31^6 + ... + 1, which overflows int and simply wraps.
     */
    @Override
    public final int hashCode() {
        return this.onOpenWebsite.hashCode() + ((this.onDeleteAccount.hashCode() + ((this.onOpenSettings.hashCode() + ((this.onSignOut.hashCode() + ((this.onRetry.hashCode() + ((this.onRestoreSubscription.hashCode() + ((this.onSelectPlan.hashCode() + (this.onPrimary.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    /**
     * The prefix is "Actions(" rather than the class name, the same prefix SettingsActions prints,
     * so log lines from the two look alike at the start.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Actions(onPrimary=");
        sb.append(this.onPrimary);
        sb.append(", onSelectPlan=");
        sb.append(this.onSelectPlan);
        sb.append(", onRestoreSubscription=");
        sb.append(this.onRestoreSubscription);
        sb.append(", onRetry=");
        sb.append(this.onRetry);
        sb.append(", onSignOut=");
        sb.append(this.onSignOut);
        sb.append(", onOpenSettings=");
        sb.append(this.onOpenSettings);
        sb.append(", onDeleteAccount=");
        sb.append(this.onDeleteAccount);
        sb.append(", onOpenWebsite=");
        sb.append(this.onOpenWebsite);
        sb.append(')');
        return sb.toString();
    }
}
