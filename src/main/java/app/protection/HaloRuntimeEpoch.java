/*
 * Immutable pair of a random epoch UUID and a settings generation number. HaloRuntimeGate hands
 * these out and compares them with equals, which requires both parts to match.
 */
package app.protection;

import java.util.UUID;

public final class HaloRuntimeEpoch {
	public final UUID epoch;
	public final long generation;

	public HaloRuntimeEpoch(UUID epoch, long generation) {
		this.epoch = epoch;
		this.generation = generation;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof HaloRuntimeEpoch)) {
			return false;
		}
		final HaloRuntimeEpoch that = (HaloRuntimeEpoch) other;
		if (!c4.i_2.a(epoch, that.epoch)) {
			return false;
		}
		return generation == that.generation;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(generation) + epoch.hashCode() * 31;
	}

	@Override
	public String toString() {
		return "HaloRuntimeEpoch(epoch=" + epoch + ", generation=" + generation + ")";
	}
}
