/*
 * Captures one snapshot of the runtime's protection checks together with the epoch it was taken
 * at, and turns it into an evidence map. toEvidenceMap writes ten flags directly. It derives two
 * more entries, fail_closed_policy_enforced and kill_switch_state, from killSwitchRequired,
 * killSwitchHoldVerified and tunnelEstablished, and HaloRuntimeProof.isProofValid reads those
 * entries back. Equality, hashing and toString cover all thirteen fields.
 */
package app.protection;

import java.util.LinkedHashMap;

public final class HaloRuntimeObservations {
	/**
	 * The twelve booleans are stored exactly as passed; this class judges none of them.
	 */
	public final boolean authorityValid;
	public final boolean providerRunning;
	public final boolean controlSessionAuthenticated;
	public final boolean adapterActive;
	public final boolean tunnelEstablished;
	public final boolean networkSettingsCurrent;
	public final boolean ipv4RouteEnforced;
	public final boolean ipv6RouteEnforced;
	public final boolean dnsPolicyEnforced;
	/**
	 * killSwitchRequired and killSwitchHoldVerified never reach the evidence map directly; they
	 * only choose the kill switch pair.
	 */
	public final boolean killSwitchRequired;
	public final boolean killSwitchHoldVerified;
	public final boolean bidirectionalTrafficObserved;
	/**
	 * Supplies the network_epoch_id and settings_generation entries.
	 */
	public final HaloRuntimeEpoch runtimeEpoch;

	public HaloRuntimeObservations(
		boolean authorityValid,
		boolean providerRunning,
		boolean controlSessionAuthenticated,
		boolean adapterActive,
		boolean tunnelEstablished,
		boolean networkSettingsCurrent,
		boolean ipv4RouteEnforced,
		boolean ipv6RouteEnforced,
		boolean dnsPolicyEnforced,
		boolean killSwitchRequired,
		boolean killSwitchHoldVerified,
		boolean bidirectionalTrafficObserved,
		HaloRuntimeEpoch runtimeEpoch
	) {
		this.authorityValid = authorityValid;
		this.providerRunning = providerRunning;
		this.controlSessionAuthenticated = controlSessionAuthenticated;
		this.adapterActive = adapterActive;
		this.tunnelEstablished = tunnelEstablished;
		this.networkSettingsCurrent = networkSettingsCurrent;
		this.ipv4RouteEnforced = ipv4RouteEnforced;
		this.ipv6RouteEnforced = ipv6RouteEnforced;
		this.dnsPolicyEnforced = dnsPolicyEnforced;
		this.killSwitchRequired = killSwitchRequired;
		this.killSwitchHoldVerified = killSwitchHoldVerified;
		this.bidirectionalTrafficObserved = bidirectionalTrafficObserved;
		// A null runtimeEpoch is stored as given and fails with NullPointerException once
		// toEvidenceMap or hashCode reads it.
		this.runtimeEpoch = runtimeEpoch;
	}

	public LinkedHashMap toEvidenceMap() {
		// Pair of (fail-closed policy enforced, reported kill switch state)
		final q3.a_2 killSwitch;
		if (!killSwitchRequired) {
			// Not required gives (false, armed) whatever the other flags say; isProofValid tests
			// the first value against its connected argument, so this pair can pass only for
			// connected false.
			killSwitch = new q3.a_2(
				Boolean.FALSE,
				"armed"
			);
		} else if (!killSwitchHoldVerified) {
			// Required but unverified gives (false, failed), which isProofValid always rejects
			// because the state is not armed.
			killSwitch = new q3.a_2(
				Boolean.FALSE,
				"failed"
			);
		} else if (tunnelEstablished) {
			// Required, verified and tunnel up gives (true, armed), the pair that can pass
			// isProofValid when connected is true.
			killSwitch = new q3.a_2(
				Boolean.TRUE,
				"armed"
			);
		} else {
			// Required and verified without a tunnel gives (true, blocking), which isProofValid
			// also rejects.
			killSwitch = new q3.a_2(
				Boolean.TRUE,
				"blocking"
			);
		}
		// Fourteen entries result; settings_generation is boxed as a Long, the type isProofValid
		// needs before it checks that the value is above zero.
		return r3.r_2.O(new q3.a_2[]{
			new q3.a_2("authority_valid", authorityValid),
			new q3.a_2("provider_running", providerRunning),
			new q3.a_2(
				"control_session_authenticated",
				controlSessionAuthenticated
			),
			new q3.a_2("adapter_active", adapterActive),
			new q3.a_2("tunnel_established", tunnelEstablished),
			new q3.a_2(
				"network_settings_current",
				networkSettingsCurrent
			),
			new q3.a_2("ipv4_route_enforced", ipv4RouteEnforced),
			new q3.a_2("ipv6_route_enforced", ipv6RouteEnforced),
			new q3.a_2("dns_policy_enforced", dnsPolicyEnforced),
			new q3.a_2(
				"fail_closed_policy_enforced",
				killSwitch.c
			),
			new q3.a_2(
				"bidirectional_traffic_observed",
				bidirectionalTrafficObserved
			),
			new q3.a_2(
				"network_epoch_id",
				runtimeEpoch.epoch.toString()
			),
			new q3.a_2(
				"settings_generation",
				Long.valueOf(runtimeEpoch.generation)
			),
			new q3.a_2(
				"kill_switch_state",
				killSwitch.d
			)
		});
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof HaloRuntimeObservations)) {
			return false;
		}
		final HaloRuntimeObservations that = (HaloRuntimeObservations) other;
		// Each of the twelve flags is compared in declaration order before the epoch.
		if (authorityValid != that.authorityValid) {
			return false;
		}
		if (providerRunning != that.providerRunning) {
			return false;
		}
		if (controlSessionAuthenticated != that.controlSessionAuthenticated) {
			return false;
		}
		if (adapterActive != that.adapterActive) {
			return false;
		}
		if (tunnelEstablished != that.tunnelEstablished) {
			return false;
		}
		if (networkSettingsCurrent != that.networkSettingsCurrent) {
			return false;
		}
		if (ipv4RouteEnforced != that.ipv4RouteEnforced) {
			return false;
		}
		if (ipv6RouteEnforced != that.ipv6RouteEnforced) {
			return false;
		}
		if (dnsPolicyEnforced != that.dnsPolicyEnforced) {
			return false;
		}
		if (killSwitchRequired != that.killSwitchRequired) {
			return false;
		}
		if (killSwitchHoldVerified != that.killSwitchHoldVerified) {
			return false;
		}
		if (bidirectionalTrafficObserved != that.bidirectionalTrafficObserved) {
			return false;
		}
		return c4.i_2.a(runtimeEpoch, that.runtimeEpoch);
	}

	@Override
	public int hashCode() {
		// Uses the same thirteen fields as equals, the flags in declaration order and the epoch
		// added last.
		int result = Boolean.hashCode(authorityValid) * 31;
		result = androidx.activity.f_2.g(result, 31, providerRunning);
		result = androidx.activity.f_2.g(result, 31, controlSessionAuthenticated);
		result = androidx.activity.f_2.g(result, 31, adapterActive);
		result = androidx.activity.f_2.g(result, 31, tunnelEstablished);
		result = androidx.activity.f_2.g(result, 31, networkSettingsCurrent);
		result = androidx.activity.f_2.g(result, 31, ipv4RouteEnforced);
		result = androidx.activity.f_2.g(result, 31, ipv6RouteEnforced);
		result = androidx.activity.f_2.g(result, 31, dnsPolicyEnforced);
		result = androidx.activity.f_2.g(result, 31, killSwitchRequired);
		result = androidx.activity.f_2.g(result, 31, killSwitchHoldVerified);
		result = androidx.activity.f_2.g(result, 31, bidirectionalTrafficObserved);
		return runtimeEpoch.hashCode() + result;
	}

	@Override
	public String toString() {
		// The epoch appears under the label at rather than runtimeEpoch.
		return "HaloRuntimeObservations(authorityValid=" + authorityValid + ", providerRunning=" + providerRunning
			+ ", controlSessionAuthenticated=" + controlSessionAuthenticated + ", adapterActive=" + adapterActive
			+ ", tunnelEstablished=" + tunnelEstablished + ", networkSettingsCurrent=" + networkSettingsCurrent
			+ ", ipv4RouteEnforced=" + ipv4RouteEnforced + ", ipv6RouteEnforced=" + ipv6RouteEnforced
			+ ", dnsPolicyEnforced=" + dnsPolicyEnforced + ", killSwitchRequired=" + killSwitchRequired
			+ ", killSwitchHoldVerified=" + killSwitchHoldVerified + ", bidirectionalTrafficObserved="
			+ bidirectionalTrafficObserved + ", at=" + runtimeEpoch + ")";
	}
}
