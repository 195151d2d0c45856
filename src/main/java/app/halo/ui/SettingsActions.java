/*
 * Collects thirteen callbacks, from onBack to onConnect, into one immutable value. The constructor
 * takes twelve and fills onRefresh with the same object passed as onRestoreSubscription. Some
 * AccountActionContinuation arguments are stored in Action-typed fields, so that type must
 * implement or extend Action. equals and hashCode visit all thirteen fields in declaration order
 * through their own equals and hashCode, so none may be null, and toString prints them under the
 * "Actions(" prefix.
 */
package app.halo.ui;

import app.halo.account.AccountActionContinuation;
import app.halo.account.ActivityFlagAction;
import app.halo.account.ActivityServiceFactory;
import app.halo.account.VpnCallbackAdapter;

import functions.Action;

public final class SettingsActions {

    public final AccountActionContinuation onBack;

    public final ActivityServiceFactory onOpenDiagnostics;

    public final AccountActionContinuation onOpenVpnSettings;

    public final AccountActionContinuation onOpenNotificationSettings;

    public final ActivityFlagAction onSignOut;

    public final AccountActionContinuation onManageSubscription;

    public final AccountActionContinuation onRestoreSubscription;

    public final VpnCallbackAdapter onOpenWebsite;

    public final AccountActionContinuation onCheckUpdates;

    public final Action onRefresh;

    /**
     * These three fields are typed as Action, although the constructor receives them as
     * AccountActionContinuation, so code reading them sees only Action's members.
     */
    public final Action onToggleLocalNetwork;

    public final Action onDeleteAccount;

    public final Action onConnect;

    /**
     * Argument order matters: nine parameters share the AccountActionContinuation type, so
     * swapping, for example, onOpenVpnSettings and onOpenNotificationSettings still compiles but
     * wires the wrong handlers.
     */
    public SettingsActions(AccountActionContinuation onBack, ActivityServiceFactory onOpenDiagnostics, AccountActionContinuation onOpenVpnSettings, AccountActionContinuation onOpenNotificationSettings, ActivityFlagAction onSignOut, AccountActionContinuation onManageSubscription, AccountActionContinuation onRestoreSubscription, VpnCallbackAdapter onOpenWebsite, AccountActionContinuation onCheckUpdates, AccountActionContinuation onToggleLocalNetwork, AccountActionContinuation onDeleteAccount, AccountActionContinuation onConnect) {
        this.onBack = onBack;
        this.onOpenDiagnostics = onOpenDiagnostics;
        this.onOpenVpnSettings = onOpenVpnSettings;
        this.onOpenNotificationSettings = onOpenNotificationSettings;
        this.onSignOut = onSignOut;
        this.onManageSubscription = onManageSubscription;
        this.onRestoreSubscription = onRestoreSubscription;
        this.onOpenWebsite = onOpenWebsite;
        this.onCheckUpdates = onCheckUpdates;
        // Refreshing reuses the restore action
        this.onRefresh = onRestoreSubscription;
        this.onToggleLocalNetwork = onToggleLocalNetwork;
        this.onDeleteAccount = onDeleteAccount;
        this.onConnect = onConnect;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof SettingsActions) {
            SettingsActions settingsActions = (SettingsActions) obj;
            if (this.onBack.equals(settingsActions.onBack) && this.onOpenDiagnostics.equals(settingsActions.onOpenDiagnostics) && this.onOpenVpnSettings.equals(settingsActions.onOpenVpnSettings) && this.onOpenNotificationSettings.equals(settingsActions.onOpenNotificationSettings) && this.onSignOut.equals(settingsActions.onSignOut) && this.onManageSubscription.equals(settingsActions.onManageSubscription) && this.onRestoreSubscription.equals(settingsActions.onRestoreSubscription) && this.onOpenWebsite.equals(settingsActions.onOpenWebsite) && this.onCheckUpdates.equals(settingsActions.onCheckUpdates) && this.onRefresh.equals(settingsActions.onRefresh) && this.onToggleLocalNetwork.equals(settingsActions.onToggleLocalNetwork) && this.onDeleteAccount.equals(settingsActions.onDeleteAccount) && this.onConnect.equals(settingsActions.onConnect)) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.onConnect.hashCode() + ((this.onDeleteAccount.hashCode() + ((this.onToggleLocalNetwork.hashCode() + ((this.onRefresh.hashCode() + ((this.onCheckUpdates.hashCode() + ((this.onOpenWebsite.hashCode() + ((this.onRestoreSubscription.hashCode() + ((this.onManageSubscription.hashCode() + ((this.onSignOut.hashCode() + ((this.onOpenNotificationSettings.hashCode() + ((this.onOpenVpnSettings.hashCode() + ((this.onOpenDiagnostics.hashCode() + (this.onBack.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Actions(onBack=");
        sb.append(this.onBack);
        sb.append(", onOpenDiagnostics=");
        sb.append(this.onOpenDiagnostics);
        sb.append(", onOpenVpnSettings=");
        sb.append(this.onOpenVpnSettings);
        sb.append(", onOpenNotificationSettings=");
        sb.append(this.onOpenNotificationSettings);
        sb.append(", onSignOut=");
        sb.append(this.onSignOut);
        sb.append(", onManageSubscription=");
        sb.append(this.onManageSubscription);
        sb.append(", onRestoreSubscription=");
        sb.append(this.onRestoreSubscription);
        sb.append(", onOpenWebsite=");
        sb.append(this.onOpenWebsite);
        sb.append(", onCheckUpdates=");
        sb.append(this.onCheckUpdates);
        sb.append(", onRefresh=");
        sb.append(this.onRefresh);
        sb.append(", onToggleLocalNetwork=");
        sb.append(this.onToggleLocalNetwork);
        sb.append(", onDeleteAccount=");
        sb.append(this.onDeleteAccount);
        sb.append(", onConnect=");
        sb.append(this.onConnect);
        sb.append(')');
        return sb.toString();
    }
}
