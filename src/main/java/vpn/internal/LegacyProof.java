/*
 * Value grouping an EmpiricalValidator, a JSON receipt and a ProtectionAcceptance, with equality,
 * hashing and printing over all three in declaration order.
 */
package vpn.internal;

import app.protection.EmpiricalValidator;
import app.protection.ProtectionAcceptance;

import java.util.Objects;

import org.json.JSONObject;

public final class LegacyProof {
    public final EmpiricalValidator empirical;
    public final JSONObject receipt;
    public final ProtectionAcceptance acceptance;

    public LegacyProof(EmpiricalValidator empirical, JSONObject receipt, ProtectionAcceptance acceptance) {
        this.empirical = empirical;
        this.receipt = receipt;
        this.acceptance = acceptance;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LegacyProof)) {
            return false;
        }
        LegacyProof other = (LegacyProof) o;
        // Objects.equals lets any of the three fields be null on either side when comparing.
        if (!Objects.equals(empirical, other.empirical)) {
            return false;
        }
        if (!Objects.equals(receipt, other.receipt)) {
            return false;
        }
        if (!Objects.equals(acceptance, other.acceptance)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields as ((empirical * 31) + receipt) * 31 + acceptance; unlike equals it
        // dereferences each field, so all three must be non-null to hash.
        int result = empirical.hashCode() * 31;
        result = (receipt.hashCode() + result) * 31;
        return acceptance.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "LegacyProof(empirical=" + empirical + ", receipt=" + receipt + ", acceptance=" + acceptance + ")";
    }
}
