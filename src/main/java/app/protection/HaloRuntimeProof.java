/*
 * Holds one runtime verification result: key id and sequence, wall-clock verification and expiry
 * times, the elapsed-clock reading taken at verification, the epoch and the evidence map.
 * isProofValid first checks the evidence entries. It then checks that both clocks place now inside
 * the validity period and that the two clocks agree.
 */
package app.protection;

import java.util.LinkedHashMap;

public final class HaloRuntimeProof {
	public final String keyId;
	public final long sequence;
	public final long expiresAtMs;
	public final long verifiedAtMs;
	public final long verifiedElapsedMs;
	public final HaloRuntimeEpoch runtimeEpoch;
	public final LinkedHashMap evidence;
	/**
	 * Read through a() by isProofValid; it must yield a Number in the same units as
	 * verifiedElapsedMs, as HaloElapsedRealtime.ELAPSED_REALTIME does.
	 */
	public final b4.a_2 elapsedSource;

	public HaloRuntimeProof(
		final String keyId,
		final long sequence,
		final long expiresAtMs,
		final long verifiedAtMs,
		final long verifiedElapsedMs,
		final HaloRuntimeEpoch runtimeEpoch,
		final LinkedHashMap evidence,
		final b4.a_2 elapsedSource
	) {
		this.keyId = keyId;
		this.sequence = sequence;
		this.expiresAtMs = expiresAtMs;
		this.verifiedAtMs = verifiedAtMs;
		this.verifiedElapsedMs = verifiedElapsedMs;
		this.runtimeEpoch = runtimeEpoch;
		this.evidence = evidence;
		this.elapsedSource = elapsedSource;
	}

	public static boolean isProofValid(
		final HaloRuntimeProof proof,
		final long now,
		final boolean connected
	) {
		final long elapsedRealtime = ((Number) proof.elapsedSource.a()).longValue();
		final LinkedHashMap evidence = proof.evidence;
		final long elapsed = elapsedRealtime - proof.verifiedElapsedMs;
		// Every runtime flag must be reported as true
		for (final Object flag : ProtectionProof.RUNTIME_FLAGS) {
			if (!c4.i_2.a(evidence.get(flag), Boolean.TRUE)) {
				return false;
			}
		}
		// Only an armed state passes, and fail_closed_policy_enforced is tested against connected,
		// so (false, armed) can pass only for connected false and (true, armed) only for connected
		// true.
		if (c4.i_2.a(evidence.get("fail_closed_policy_enforced"), Boolean.valueOf(connected))
			&& c4.i_2.a(evidence.get("kill_switch_state"), "armed")) {
			final Object generationValue = evidence.get("settings_generation");
			// A missing or non-Long generation counts as 0, and 0 or less fails.
			final Long generation = generationValue instanceof Long ? (Long) generationValue : null;
			if ((generation != null ? generation.longValue() : 0L) > 0L) {
				// Wall clock and elapsed clock must agree on the time since verification
				if (now < proof.expiresAtMs && elapsed >= 0L
					&& elapsed < proof.expiresAtMs - proof.verifiedAtMs
					&& Math.abs(now - proof.verifiedAtMs - elapsed) <= 1000L) {
					// Example: verifiedAtMs 1000000, expiresAtMs 1060000, 30000 ms elapsed; now
					// 1030400 is off by 400 and passes, now 1032000 is off by 2000 and fails, and
					// an elapsed of 60000 or more always fails.
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object other) {
		if (this != other) {
			if (other instanceof HaloRuntimeProof) {
				final HaloRuntimeProof that = (HaloRuntimeProof) other;
				// All eight fields take part, the clock object included.
				if (keyId.equals(that.keyId) && sequence == that.sequence && expiresAtMs == that.expiresAtMs
					&& verifiedAtMs == that.verifiedAtMs && verifiedElapsedMs == that.verifiedElapsedMs
					&& runtimeEpoch.equals(that.runtimeEpoch) && evidence.equals(that.evidence)
					&& elapsedSource.equals(that.elapsedSource)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = keyId.hashCode() * 31;
		result = androidx.activity.f_2.h(sequence, result, 31);
		result = androidx.activity.f_2.h(expiresAtMs, result, 31);
		result = androidx.activity.f_2.h(verifiedAtMs, result, 31);
		result = androidx.activity.f_2.h(verifiedElapsedMs, result, 31);
		result = (runtimeEpoch.hashCode() + result) * 31;
		result = (evidence.hashCode() + result) * 31;
		return elapsedSource.hashCode() + result;
	}

	@Override
	public String toString() {
		return "HaloRuntimeProof(keyId=" + keyId + ", sequence=" + sequence + ", expiresAtMs=" + expiresAtMs
			+ ", verifiedAtMs=" + verifiedAtMs + ", verifiedElapsedMs=" + verifiedElapsedMs + ", at=" + runtimeEpoch
			+ ", evidence=" + evidence + ", elapsedRealtime=" + elapsedSource + ")";
	}
}
