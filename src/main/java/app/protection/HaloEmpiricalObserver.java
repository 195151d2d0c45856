/*
 * Counts packets that carry a chosen IPv4 destination, IPv6 destination or DNS name. The
 * constructor validates both addresses and encodes the name once. observe checks each packet's IP
 * header and scans the packet bytes for the encoded name. Each match bumps an AtomicLong counter,
 * and snapshot copies the counters into a HaloEmpiricalCounts.
 */
package app.protection;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class HaloEmpiricalObserver {
	public final byte[] ipv4Address;
	public final byte[] ipv6Address;
	/**
	 * For the ASCII labels www and example this holds 3, w, w, w, 7, e, x, a, m, p, l, e, 0.
	 */
	public final byte[] dnsNameWire;
	public final AtomicLong ipv4Matches = new AtomicLong();
	public final AtomicLong ipv6Matches = new AtomicLong();
	public final AtomicLong dnsMatches = new AtomicLong();

	public HaloEmpiricalObserver(
		InetAddress routeIpv4Destination,
		InetAddress routeIpv6Destination,
		String dnsName
	) {
		final byte[] bytes4 = routeIpv4Destination.getAddress();
		if (!(routeIpv4Destination instanceof Inet4Address) || bytes4.length != 4) {
			throw new IllegalArgumentException("Failed requirement.");
		}
		this.ipv4Address = bytes4;
		final byte[] bytes6 = routeIpv6Destination.getAddress();
		if (!(routeIpv6Destination instanceof Inet6Address) || bytes6.length != 16) {
			throw new IllegalArgumentException("Failed requirement.");
		}
		this.ipv6Address = bytes6;
		final Iterable<String> labels =
			h4.f_2.y0(dnsName, new char[]{'.'}, 6);
		// DNS wire format: each label prefixed by its length, terminated by a zero byte
		final List<Byte> wire = new ArrayList<Byte>();
		for (final String label : labels) {
			// Each label must be 1 to 63 characters so its length fits the single prefix byte;
			// otherwise construction fails.
			if (label.length() <= 0 || label.length() > 63) {
				throw new IllegalArgumentException(
					"sdpn_android_empirical_dns_name_invalid"
				);
			}
			r3.k_2.W(
				r3.e.c0(
					e1.h0_2.w(Byte.valueOf((byte) label.length())),
					r3.d_2.d0(label.getBytes(h4.a_2.b))
				),
				wire
			);
		}
		this.dnsNameWire =
			r3.d_2.c0(r3.e.f0(wire), new byte[]{(byte) 0});
	}

	public void observe(final byte[] packet, final int length) {
		// A non-positive length, or one beyond the buffer, counts nothing.
		if (length <= 0 || length > packet.length) {
			return;
		}
		// The version is the high nibble of byte 0; 20 and 40 bytes are the minimum IPv4 and IPv6
		// header sizes.
		final int version = (packet[0] >>> 4) & 0x0f;
		// Destination address sits at offset 16 in IPv4 headers and 24 in IPv6 headers
		if (version == 4 && length >= 20 && matchesAt(
			packet,
			ipv4Address,
			16,
			length
		)) {
			ipv4Matches.incrementAndGet();
		} else if (version == 6 && length >= 40 && matchesAt(
			packet,
			ipv6Address,
			24,
			length
		)) {
			ipv6Matches.incrementAndGet();
		}
		if (dnsNameWire.length == 0 || dnsNameWire.length > length) {
			return;
		}
		// Start offsets run from 0 to lastOffset: length 100 with a 13-byte name tries 0 to 87,
		// never reading past length.
		final int lastOffset = length - dnsNameWire.length;
		if (lastOffset < 0) {
			return;
		}
		for (int offset = 0; ; ++offset) {
			boolean matched = true;
			for (int index = 0; index < dnsNameWire.length; ++index) {
				if (packet[offset + index] != dnsNameWire[index]) {
					matched = false;
					break;
				}
			}
			if (matched) {
				dnsMatches.incrementAndGet();
				return;
			}
			if (offset == lastOffset) {
				return;
			}
		}
	}

	public static boolean matchesAt(
		byte[] packet,
		byte[] expected,
		int offset,
		int length
	) {
		// Offset 16 with a 4-byte address needs length at least 20; otherwise false is returned
		// instead of reading past length.
		if (offset < 0 || offset + expected.length > length) {
			return false;
		}
		for (int index = 0; index < expected.length; ++index) {
			if (packet[offset + index] != expected[index]) {
				return false;
			}
		}
		return true;
	}

	public HaloEmpiricalCounts snapshot() {
		return new HaloEmpiricalCounts(
			ipv4Matches.get(),
			ipv6Matches.get(),
			dnsMatches.get()
		);
	}
}
