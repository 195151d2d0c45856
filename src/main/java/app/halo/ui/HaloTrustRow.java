/*
 * Immutable row holding a label, a text value and a verified flag, whose equality, hash and text
 * form are all built from those same three fields.
 */
package app.halo.ui;

import androidx.activity.f_2;
import runtime.Checks;

public final class HaloTrustRow {
    public final String label;
    public final String value;
    public final boolean verified;

    public HaloTrustRow(String label, String value, boolean verified) {
        this.label = label;
        this.value = value;
        this.verified = verified;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        // The instanceof test is false for null, so equals(null) returns false without reading any
        // field.
        if (!(other instanceof HaloTrustRow)) return false;
        HaloTrustRow that = (HaloTrustRow) other;
        if (!Checks.areEqual(this.label, that.label)) return false;
        if (!Checks.areEqual(this.value, that.value)) return false;
        // The three fields compared here are the same three that hashCode reads, so rows that are
        // equal also hash alike.
        return this.verified == that.verified;
    }

    @Override
    public final int hashCode() {
        // label.hashCode() is called directly, so a row with a null label throws
        // NullPointerException when hashed.
        return Boolean.hashCode(this.verified) + f_2.f(this.label.hashCode() * 31, 31, this.value);
    }

    @Override
    public final String toString() {
        return f_2.m("HaloTrustRow(label=", this.label, ", value=", this.value, ", verified=").toString()
                + this.verified + ")";
    }
}
