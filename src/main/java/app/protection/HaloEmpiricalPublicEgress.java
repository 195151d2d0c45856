/*
 * Immutable pair of public egress address strings, one IPv4 and one IPv6, compared and hashed by
 * both values.
 */
package app.protection;

public final class HaloEmpiricalPublicEgress {
	public final String ipv4;
	public final String ipv6;

	public HaloEmpiricalPublicEgress(String ipv4, String ipv6) {
		this.ipv4 = ipv4;
		this.ipv6 = ipv6;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof HaloEmpiricalPublicEgress)) {
			return false;
		}
		final HaloEmpiricalPublicEgress that = (HaloEmpiricalPublicEgress) other;
		if (!c4.i_2.a(ipv4, that.ipv4)) {
			return false;
		}
		return c4.i_2.a(ipv6, that.ipv6);
	}

	@Override
	public int hashCode() {
		// Mixes ipv4 times 31 with ipv6, the same two fields equals compares.
		return ipv6.hashCode() + ipv4.hashCode() * 31;
	}

	@Override
	public String toString() {
		return "HaloEmpiricalPublicEgress(ipv4=" + ipv4 + ", ipv6=" + ipv6 + ")";
	}
}
