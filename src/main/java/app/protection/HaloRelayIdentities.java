/*
 * Turns relay identifiers into a bounded form and holds fixed sets of purpose and claim names.
 * relayIdentity keeps an identifier matching relayIdPattern as is and otherwise builds a
 * purpose-tagged name from sha256Hex.
 */
package app.protection;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public abstract class HaloRelayIdentities {
	public static final h4.e relayIdPattern =
		new h4.e("^[A-Za-z0-9_.:-]{1,128}$");
	public static final Set<String> allowedPurposes =
		r3.u_2.e0(new String[]{"gateway_control", "sstp_packet"});
	public static final Set<String> claimNames =
		r3.u_2.e0(new String[]{"advertised_endpoint", "connection_scope_id", "device_id",
			"expires_at", "halo_id", "issued_at", "listener_id", "listener_role", "max_uses", "node_id", "purpose",
			"relay_id", "schema", "signing_key_id", "tenant_id", "ticket_id"});

	public static String relayIdentity(
		final String purpose,
		final String id
	) throws IOException, NoSuchAlgorithmException {
		if (relayIdPattern.a(id)) {
			return id;
		}
		// Identifiers outside the plain pattern are replaced by their SHA-256 digest
		if (id.length() > 0) {
			final byte[] bytes = id.getBytes(h4.a_2.a);
			// Non-empty ids of up to 256 encoded bytes get purpose, then -sha256:, then 64 hex
			// digits; empty or longer ids throw.
			if (bytes.length <= 256) {
				return purpose + "-sha256:" + sha256Hex(id);
			}
		}
		throw new IllegalArgumentException("sdpn_android_relay_identity_invalid");
	}

	public static Set<String> keySet(final JSONObject json) {
		final Iterator<String> keys = json.keys();
		return g4.g_2.Z(g4.g_2.Y(keys));
	}

	public static String sha256Hex(final String value) throws IOException, NoSuchAlgorithmException {
		final MessageDigest digest = MessageDigest.getInstance("SHA-256");
		final byte[] hash = digest.digest(value.getBytes(h4.a_2.a));
		final StringBuilder builder = new StringBuilder();
		for (final byte b : hash) {
			// Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters;
			// a byte of -1 prints as ff.
			builder.append(String.format("%02x", b));
		}
		return builder.toString();
	}
}
