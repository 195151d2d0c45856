/*
 * Immutable value holding a decision object, an expiry in elapsed milliseconds and the request
 * bounds it applies to, with field-by-field equality, hashing and a readable form.
 */
package app.protection;

import org.json.JSONObject;

import androidx.activity.f_2;
import b4.a_2;
import c4.i_2;

/**
 * The constructor always sets the clock source to HaloElapsedRealtime.ELAPSED_REALTIME. Including it in
 * equals and hashCode therefore never separates two instances built here.
 */
public final class ProtectionAcceptance {
    public final JSONObject decision;
    public final long expiresElapsedMs;
    public final HaloEmpiricalRequestBounds requestBounds;
    public final a_2 elapsedRealtime;

    /**
     * No argument is checked here, so a null decision or requestBounds is stored and only fails
     * later, in hashCode.
     */
    public ProtectionAcceptance(JSONObject decision, long expiresElapsedMs, HaloEmpiricalRequestBounds requestBounds) {
        this.decision = decision;
        this.expiresElapsedMs = expiresElapsedMs;
        this.requestBounds = requestBounds;
        this.elapsedRealtime = HaloElapsedRealtime.ELAPSED_REALTIME;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProtectionAcceptance)) {
            return false;
        }
        ProtectionAcceptance protectionAcceptance = (ProtectionAcceptance) other;
        return i_2.a(this.decision, protectionAcceptance.decision) && this.expiresElapsedMs == protectionAcceptance.expiresElapsedMs && i_2.a(this.requestBounds, protectionAcceptance.requestBounds) && i_2.a(this.elapsedRealtime, protectionAcceptance.elapsedRealtime);
    }

    public int hashCode() {
        // Seeds with the decision's hash times 31, then folds in each later field with multiplier
        // 31. decision, requestBounds and elapsedRealtime are dereferenced directly, so a null in
        // any of them makes hashCode throw NullPointerException.
        return this.elapsedRealtime.hashCode() + ((this.requestBounds.hashCode() + f_2.h(this.expiresElapsedMs, this.decision.hashCode() * 31, 31)) * 31);
    }

    public String toString() {
        return "HaloProtectionAcceptance(decision=" + this.decision + ", expiresElapsedMs=" + this.expiresElapsedMs + ", requestBounds=" + this.requestBounds + ", elapsedRealtime=" + this.elapsedRealtime + ')';
    }
}
