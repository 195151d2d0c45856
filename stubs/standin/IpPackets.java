// Stand-in helper: builds and answers IPv4/IPv6 packets the way the far side of the tunnel would (ICMP echo, DNS, TCP reset).
package standin;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Set;

/** Small packet codec for the gateway and host stand-ins. Checksums are computed, not skipped. */
public final class IpPackets {
    public static final int TCP = 6;
    public static final int UDP = 17;
    public static final int ICMP = 1;
    public static final int ICMPV6 = 58;

    private IpPackets() {
    }

    public static int version(byte[] packet) {
        return packet.length == 0 ? 0 : (packet[0] >> 4) & 0xf;
    }

    /**
     * The answer the network beyond the gateway gives to one packet from the client, or null: an
     * echo reply to an echo request, a DNS answer from one of dnsServers; a SYN to one of the
     * reachable addresses is accepted (SYN-ACK), any other refused with a reset.
     */
    public static byte[] answer(byte[] packet, Set<InetAddress> dnsServers, InetAddress answerV4, InetAddress answerV6,
            Set<InetAddress> reachable) {
        try {
            Parsed p = parse(packet);
            if (p == null) return null;
            if ((p.protocol == ICMP && p.payload.length >= 8 && (p.payload[0] & 0xff) == 8)
                    || (p.protocol == ICMPV6 && p.payload.length >= 8 && (p.payload[0] & 0xff) == 128)) {
                byte[] icmp = p.payload.clone();
                icmp[0] = (byte) (p.protocol == ICMP ? 0 : 129);
                return build(p.destination, p.source, p.protocol, icmp);
            }
            if (p.protocol == UDP && p.payload.length >= 8 && port(p.payload, 2) == 53 && dnsServers.contains(p.destination)) {
                byte[] query = Arrays.copyOfRange(p.payload, 8, p.payload.length);
                byte[] reply = dnsAnswer(query, answerV4, answerV6);
                if (reply == null) return null;
                return build(p.destination, p.source, UDP, udp(port(p.payload, 2), port(p.payload, 0), reply));
            }
            if (p.protocol == TCP && p.payload.length >= 20 && (p.payload[13] & 0x02) != 0 && (p.payload[13] & 0x10) == 0) {
                long sequence = ByteBuffer.wrap(p.payload, 4, 4).getInt() & 0xffffffffL;
                ByteBuffer tcp = ByteBuffer.allocate(20);
                tcp.putShort((short) port(p.payload, 2)).putShort((short) port(p.payload, 0));
                // The reply's own sequence number is always 0, where real TCP stacks pick an
                // unpredictable initial sequence number (RFC 6528); the acknowledgement is the
                // SYN's sequence plus one, as a real SYN-ACK or reset to a SYN carries.
                tcp.putInt(0).putInt((int) (sequence + 1));
                // This segment carries no TCP options such as MSS or window scale, and it
                // advertises a receive window of 0, unlike the SYN-ACK of a usual TCP stack.
                tcp.put((byte) 0x50).put((byte) (reachable.contains(p.destination) ? 0x12 : 0x14)).putShort((short) 0).putShort((short) 0).putShort((short) 0);
                return build(p.destination, p.source, TCP, tcp.array());
            }
            return null;
        } catch (RuntimeException | java.net.UnknownHostException malformed) {
            return null;
        }
    }

    /** A DNS response for a one-question query: one A or AAAA answer, or no answer for other types. */
    public static byte[] dnsAnswer(byte[] query, InetAddress answerV4, InetAddress answerV6) {
        if (query.length < 12 || (query[2] & 0x80) != 0 || port(query, 4) != 1) return null;
        int offset = 12;
        while (offset < query.length && query[offset] != 0) offset += (query[offset] & 0xff) + 1;
        if (offset + 5 > query.length) return null;
        int questionEnd = offset + 5;
        int type = port(query, offset + 1);
        // The question name is skipped, not read, so every name gets the same answerV4 or answerV6
        // address (or an empty answer for other types), where a real resolver answers per name and
        // can answer with NXDOMAIN.
        InetAddress address = type == 1 ? answerV4 : type == 28 ? answerV6 : null;
        ByteBuffer out = ByteBuffer.allocate(questionEnd + (address == null ? 0 : 12 + address.getAddress().length));
        out.put(query, 0, questionEnd);
        out.put(2, (byte) (0x80 | (query[2] & 0x01)));
        out.put(3, (byte) 0x80);
        out.putShort(6, (short) (address == null ? 0 : 1));
        out.putShort(8, (short) 0).putShort(10, (short) 0);
        if (address != null) {
            out.putShort((short) 0xc00c).putShort((short) type).putShort((short) 1).putInt(60);
            out.putShort((short) address.getAddress().length).put(address.getAddress());
        }
        return out.array();
    }

    public static byte[] udp(int sourcePort, int destinationPort, byte[] data) {
        ByteBuffer out = ByteBuffer.allocate(8 + data.length);
        out.putShort((short) sourcePort).putShort((short) destinationPort).putShort((short) (8 + data.length)).putShort((short) 0).put(data);
        return out.array();
    }

    /** An IPv4 or IPv6 packet (by the addresses' family) with the transport checksum filled in. */
    public static byte[] build(InetAddress source, InetAddress destination, int protocol, byte[] payload) {
        byte[] body = payload.clone();
        boolean v6 = source.getAddress().length == 16;
        int checksumOffset = protocol == TCP ? 16 : protocol == UDP ? 6 : 2;
        body[checksumOffset] = 0;
        body[checksumOffset + 1] = 0;
        long sum = 0;
        if (protocol != ICMP) {
            sum = add(sum, source.getAddress());
            sum = add(sum, destination.getAddress());
            sum += protocol + body.length;
        }
        int checksum = fold(add(sum, body));
        if (protocol == UDP && checksum == 0) checksum = 0xffff;
        body[checksumOffset] = (byte) (checksum >> 8);
        body[checksumOffset + 1] = (byte) checksum;
        ByteBuffer out;
        if (v6) {
            out = ByteBuffer.allocate(40 + body.length);
            out.putInt(0x60000000).putShort((short) body.length).put((byte) protocol).put((byte) 64);
            out.put(source.getAddress()).put(destination.getAddress()).put(body);
        } else {
            out = ByteBuffer.allocate(20 + body.length);
            out.put((byte) 0x45).put((byte) 0).putShort((short) (20 + body.length)).putInt(0);
            out.put((byte) 64).put((byte) protocol).putShort((short) 0);
            out.put(source.getAddress()).put(destination.getAddress());
            int header = fold(add(0, Arrays.copyOf(out.array(), 20)));
            out.putShort(10, (short) header);
            out.put(body);
        }
        return out.array();
    }

    public static Parsed parse(byte[] packet) throws java.net.UnknownHostException {
        int version = version(packet);
        if (version == 4 && packet.length >= 20) {
            int headerLength = (packet[0] & 0xf) * 4;
            int total = port(packet, 2);
            if (headerLength < 20 || total > packet.length || total < headerLength) return null;
            return new Parsed(packet[9] & 0xff, InetAddress.getByAddress(Arrays.copyOfRange(packet, 12, 16)),
                    InetAddress.getByAddress(Arrays.copyOfRange(packet, 16, 20)), Arrays.copyOfRange(packet, headerLength, total));
        }
        if (version == 6 && packet.length >= 40) {
            int total = 40 + port(packet, 4);
            if (total > packet.length) return null;
            // The fixed header's next-header byte is taken as the transport protocol; extension
            // headers are not walked as an IPv6 host would walk them, so a packet that has one is
            // judged by that header's number.
            return new Parsed(packet[6] & 0xff, InetAddress.getByAddress(Arrays.copyOfRange(packet, 8, 24)),
                    InetAddress.getByAddress(Arrays.copyOfRange(packet, 24, 40)), Arrays.copyOfRange(packet, 40, total));
        }
        return null;
    }

    public static int port(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    private static long add(long sum, byte[] data) {
        for (int i = 0; i < data.length; i += 2) {
            sum += ((data[i] & 0xff) << 8) | (i + 1 < data.length ? data[i + 1] & 0xff : 0);
        }
        return sum;
    }

    private static int fold(long sum) {
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        return (int) (~sum & 0xffff);
    }

    /** One parsed packet: transport protocol, addresses and the transport bytes. */
    public static final class Parsed {
        public final int protocol;
        public final InetAddress source;
        public final InetAddress destination;
        public final byte[] payload;

        Parsed(int protocol, InetAddress source, InetAddress destination, byte[] payload) {
            this.protocol = protocol;
            this.source = source;
            this.destination = destination;
            this.payload = payload;
        }
    }
}
