/*
 * Wraps signing out of the account activity as a no-argument action that compares by value. equals
 * and hashCode use only the activity, flag and index and leave kind out, so any two instances over
 * the same activity are equal and share a hash. toString is rendered by the lambda helper.
 */
package app.halo.account;

import com.lightningflow.halo.HaloAccountActivity;

import functions.Action;

import java.io.Serializable;

import app.common.VoidResult;

import runtime.Lambdas;
import runtime.ReferenceAdapter;
import runtime.ReflectionHolder;

/**
 * Both kinds do the same thing: sign out as the user's own action (signOut(true)).
 */
public final class ActivityFlagAction implements Action, ReferenceAdapter, Serializable {

    /**
     * Only chooses a switch branch and takes no part in equality or hashing.
     */
    public final int kind;

    public final HaloAccountActivity activity;

    public ActivityFlagAction(HaloAccountActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.flag = false;
        this.index = 0;
    }

    /**
     * The constructor always sets these to false and 0, so they never tell two instances apart.
     */
    public final boolean flag;
    public final int index;

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                HaloAccountActivity it = this.activity;
                it.signOut(true);
                return VoidResult.INSTANCE;
            default:
                HaloAccountActivity it2 = this.activity;
                it2.signOut(true);
                return VoidResult.INSTANCE;
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ActivityFlagAction)) return false;
        ActivityFlagAction that = (ActivityFlagAction) other;
        return this.flag == that.flag
                && this.index == that.index
                && this.activity.equals(that.activity)
                && HaloAccountActivity.class.equals(HaloAccountActivity.class);
    }

    @Override
    public final int hashCode() {
        // Folds the activity hash with fixed constants and the two constant fields, so the result
        // varies only with the activity, matching equals.
        int h = activity.hashCode() * 31;
        return ((((HaloAccountActivity.class.hashCode() + h) * 31 + 2088248401) * 31 - 2142299696) * 31
                + (flag ? 1231 : 1237)) * 961 + index;
    }

    @Override
    public final String toString() {
        ReflectionHolder.factory.getClass();
        return Lambdas.renderLambdaToString(this);
    }
}
