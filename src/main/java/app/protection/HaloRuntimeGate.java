/*
 * Owns a signing key created in its constructor and the current runtime epoch, and rate-limits
 * attempts. Every epoch and attempt method is synchronized on the gate, so those fields are read
 * and written under one lock.
 */
package app.protection;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.NoSuchPaddingException;

public final class HaloRuntimeGate {
	public final androidx.emoji2.text.w_2 signingKey;
	public final byte[] publicKey;
	public final String keyId;
	public UUID epochId;
	public long generation;
	public Long lastAttemptMs;
	public long sequence;
	public boolean revoked;

	public HaloRuntimeGate() throws NoSuchAlgorithmException, NoSuchPaddingException {
		final byte[] seed = new byte[32];
		c3.f_2.a.get().nextBytes(seed);
		final byte[] derivedPublicKey = c3.a_2.o(c3.a_2.h(seed)).B();
		signingKey = new androidx.emoji2.text.w_2(Arrays.copyOf(seed, seed.length));
		final byte[] rawPublicKey = Arrays.copyOf(derivedPublicKey, 32);
		publicKey = Arrays.copyOf(rawPublicKey, rawPublicKey.length);
		keyId = "provider-ed25519-" + EmpiricalCodec.sha256Hex(publicKey);
		epochId = UUID.randomUUID();
	}

	public synchronized HaloRuntimeEpoch currentEpoch() {
		return new HaloRuntimeEpoch(epochId, generation);
	}

	public synchronized boolean isCurrent(HaloRuntimeEpoch epoch) {
		// A revoked gate rejects every epoch, the current one included.
		return !revoked && epoch.equals(currentEpoch());
	}

	public synchronized void rotateEpoch() {
		epochId = UUID.randomUUID();
		// Clearing the attempt time lets the next allowsAttempt pass; older epochs stop matching
		// because the UUID changed.
		lastAttemptMs = null;
	}

	public synchronized void markAttempt(HaloRuntimeEpoch epoch, long nowMs) {
		if (isCurrent(epoch)) {
			lastAttemptMs = nowMs;
		}
	}

	public synchronized boolean allowsAttempt(long nowMs) {
		// Attempts need 10000 ms between them: a last attempt at 50000 allows 60000 but not 59999.
		return lastAttemptMs == null || nowMs - lastAttemptMs.longValue() >= 10000L;
	}

	public synchronized boolean isWithinCooldown(HaloRuntimeEpoch epoch, long nowMs) {
		if (isCurrent(epoch) && lastAttemptMs != null) {
			long delta = nowMs - lastAttemptMs.longValue();
			return delta >= 0L && delta < 15000L;
		}
		return false;
	}
}
