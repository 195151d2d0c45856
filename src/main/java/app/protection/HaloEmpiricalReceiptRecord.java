/*
 * Bundles a receipt JSON object with the device, tenant and agent node it belongs to, a policy
 * binding digest, a provider key id and seed, and an expiry instant. toJson writes these under
 * snake_case keys. It encodes the seed as unpadded URL-safe Base64 and the expiry as Instant's
 * ISO-8601 text. equals, hashCode and toString cover all eight fields.
 */
package app.protection;

import java.time.Instant;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class HaloEmpiricalReceiptRecord {
    public final String deviceId;
    public final String tenantId;
    public final String agentNodeId;
    public final String policyBindingSha256;
    public final String providerKeyId;
    /**
     * Stored as passed, not copied, so later writes to the caller's array change this record and
     * its hash.
     */
    public final byte[] providerKeySeed;
    public final JSONObject receipt;
    public final Instant expiresAt;
    public HaloEmpiricalReceiptRecord(
        String deviceId,
        String tenantId,
        String agentNodeId,
        String policyBindingSha256,
        String providerKeyId,
        byte[] providerKeySeed,
        JSONObject receipt,
        Instant expiresAt
    ) {
        this.deviceId = deviceId;
        this.tenantId = tenantId;
        this.agentNodeId = agentNodeId;
        this.policyBindingSha256 = policyBindingSha256;
        this.providerKeyId = providerKeyId;
        this.providerKeySeed = providerKeySeed;
        this.receipt = receipt;
        this.expiresAt = expiresAt;
    }

    /**
     * A 32-byte seed encodes to ceil(32 * 8 / 6) = 43 characters, with no trailing '='. A null
     * seed or expiry throws NullPointerException before any JSON is returned.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
            .put("device_id", deviceId)
            .put("tenant_id", tenantId)
            .put("agent_node_id", agentNodeId)
            .put("policy_binding_sha256", policyBindingSha256)
            .put("provider_key_id", providerKeyId)
            .put(
                "provider_key_seed",
                java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(providerKeySeed)
            )
            .put("receipt", receipt)
            .put("expires_at", expiresAt.toString());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HaloEmpiricalReceiptRecord value)) return false;
        if (!c4.i_2.a(deviceId, value.deviceId)) return false;
        if (!c4.i_2.a(tenantId, value.tenantId)) return false;
        if (!c4.i_2.a(agentNodeId, value.agentNodeId)) return false;
        if (!c4.i_2.a(policyBindingSha256, value.policyBindingSha256)) return false;
        if (!c4.i_2.a(providerKeyId, value.providerKeyId)) return false;
        if (!c4.i_2.a(providerKeySeed, value.providerKeySeed)) return false;
        if (!c4.i_2.a(receipt, value.receipt)) return false;
        if (!c4.i_2.a(expiresAt, value.expiresAt)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Every field is dereferenced, so any null field throws NullPointerException. The seed is
        // hashed by content through Arrays.hashCode, so equal seed bytes held in different arrays
        // hash alike.
        int result = deviceId.hashCode();
        result = 31 * result + tenantId.hashCode();
        result = 31 * result + agentNodeId.hashCode();
        result = 31 * result + policyBindingSha256.hashCode();
        result = 31 * result + providerKeyId.hashCode();
        result = 31 * result + Arrays.hashCode(providerKeySeed);
        result = 31 * result + receipt.hashCode();
        result = 31 * result + expiresAt.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "HaloEmpiricalReceiptRecord(deviceId=" + deviceId + ", tenantId=" + tenantId + ", agentNodeId=" + agentNodeId
            + ", policyBindingSha256=" + policyBindingSha256 + ", providerKeyId=" + providerKeyId
            + ", providerKeySeed=" + Arrays.toString(providerKeySeed) + ", receipt=" + receipt
            + ", expiresAt=" + expiresAt + ")";
    }
}
