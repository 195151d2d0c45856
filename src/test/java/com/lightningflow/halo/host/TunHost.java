/*
 * Emulates the TUN device a VpnService receives. Builder records addresses, routes, excluded
 * routes and DNS servers into one TunHost, and establish calls open. open connects two loopback
 * UDP channels, gives the app one end's descriptor, registers a VPN network with the connectivity
 * shadow, and starts a reader and a chatter thread on the other end. The reader passes each packet
 * the app writes to every waiting TunSocket and TunDatagram, and each keeps only the packets
 * addressed to it. capture swaps a bound socket's internals so its traffic goes through this
 * interface. close runs once and removes the network; ESTABLISHED and captureVpnSockets are static
 * and reset by HaloHost.install.
 */
package com.lightningflow.halo.host;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.IpPackets;

/**
 * The host's TUN device under Robolectric (which has none): {@link Builder} stands in for
 * VpnService.Builder, and establish() gives the service one end of a connected UDP socket pair as
 * its TUN descriptor, so each read and write is one IP packet, as on a real TUN. The host keeps the
 * other end: it registers the VPN network (routes, DNS, addresses) with the connectivity service,
 * routes sockets made on that network into the TUN (their SYN arrives as a packet, the VPN's answer
 * completes or refuses the connect), and, like any device, sends a little traffic of its own: a DNS
 * query to the tunnel's resolver every 250 ms.
 *
 * Installed only by the tests and the start, through {@code @Config(shadows = ...)}.
 */
public final class TunHost implements AutoCloseable {
    /**
     * Whether sockets on the VPN network are routed into the TUN (true, as on a device) or leak
     * around it (false: a test of the kill-switch check).
     */
    public static volatile boolean captureVpnSockets = true;
    /** Every interface established so far; the last is the one in use. */
    public static final List<TunHost> ESTABLISHED = new CopyOnWriteArrayList<>();
    /**
     * Network ids come from this counter and are never reused, so every established interface gets
     * its own Network.
     */
    private static final AtomicInteger NEXT_NET_ID = new AtomicInteger(200);

    /**
     * Builder fills these lists before open. After open the threads only read them.
     */
    public final List<InetAddress> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> excludedRoutes = new ArrayList<>();
    public final List<InetAddress> dnsServers = new ArrayList<>();
    /**
     * Volatile because the reader, the chatter and the socket threads all poll it without locking.
     */
    public volatile boolean closed;

    private DatagramChannel appEnd;
    private DatagramChannel hostEnd;
    private Network network;
    /**
     * TunSockets waiting for the answer to their SYN. A socket is in this list only while its
     * connect runs.
     */
    private final List<TunSocket> connecting = new CopyOnWriteArrayList<>();
    /**
     * TunDatagrams that have sent at least once and are not yet closed.
     */
    private final List<TunDatagram> listening = new CopyOnWriteArrayList<>();

    public static TunHost current() {
        // Returns the last interface established, even if it has since closed; null before any
        // establish.
        return ESTABLISHED.isEmpty() ? null : ESTABLISHED.get(ESTABLISHED.size() - 1);
    }

    /** Writes one packet into the TUN, as the kernel does for traffic routed into the VPN. */
    public void inject(byte[] packet) throws IOException {
        // Each write is one datagram, so the app reads exactly one packet per read, as from a TUN.
        hostEnd.write(ByteBuffer.wrap(packet));
    }

    ParcelFileDescriptor open() throws IOException {
        appEnd = DatagramChannel.open();
        hostEnd = DatagramChannel.open();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Both channels bind to ephemeral loopback ports and connect to each other, so each takes
        // datagrams only from the other.
        appEnd.bind(new InetSocketAddress(loopback, 0));
        hostEnd.bind(new InetSocketAddress(loopback, 0));
        appEnd.connect(hostEnd.getLocalAddress());
        hostEnd.connect(appEnd.getLocalAddress());
        FileDescriptor descriptor = descriptorOf(appEnd);
        // The network is registered before the threads start and before the app gets the
        // descriptor, so it exists as soon as establish returns.
        registerNetwork();
        ESTABLISHED.add(this);
        start("tun-host-reader", this::readLoop);
        start("tun-host-chatter", this::chatterLoop);
        // Closing the descriptor brings the interface down: the host's end closes the channels
        // (and so the descriptor), then the descriptor's own close releases what it holds.
        return new ParcelFileDescriptor(descriptor) {
            @Override
            public void close() throws IOException {
                TunHost.this.close();
                super.close();
            }
        };
    }

    @Override
    public void close() {
        // Repeated calls return at once, so the descriptor's own close after an explicit close
        // does nothing more here.
        if (closed) {
            return;
        }
        closed = true;
        try {
            // One last packet wakes a reader blocked on the descriptor, so it sees the close.
            InetAddress source = address(4);
            if (source != null && !dnsServers.isEmpty()) {
                inject(dnsQuery(source, dnsServers.get(0)));
            }
        } catch (IOException ignored) {
        }
        try {
            // Closing hostEnd also ends readLoop, whose blocked receive then throws.
            hostEnd.close();
            appEnd.close();
        } catch (IOException ignored) {
        }
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The network leaves the connectivity manager. of() already skips this interface, because
        // closed is set.
        Shadows.shadowOf(connectivity).removeNetwork(network);
    }

    private void registerNetwork() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager connectivity = Shadows.shadowOf(app.getSystemService(ConnectivityManager.class));
        network = ShadowNetwork.newInstance(NEXT_NET_ID.getAndIncrement());
        connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // NOT_VPN is removed so the network reads as a VPN network.
        Shadows.shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        connectivity.setNetworkCapabilities(network, capabilities);
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName("tun0");
        for (String route : routes) {
            // Included routes are unicast routes via tun0. Excluded routes become throw routes,
            // which hand matching traffic back to ordinary routing.
            properties.addRoute(new RouteInfo(prefix(route), null, "tun0", RouteInfo.RTN_UNICAST));
        }
        for (String route : excludedRoutes) {
            properties.addRoute(new RouteInfo(prefix(route), null, "tun0", RouteInfo.RTN_THROW));
        }
        for (InetAddress server : dnsServers) {
            properties.addDnsServer(server);
        }
        connectivity.setLinkProperties(network, properties);
        // Sockets made from this network's factory are TunSockets, which only carry the connection
        // handshake.
        Shadows.shadowOf(network).setSocketFactory(new HaloHost.NetworkSocketFactory(TunSocket::new));
    }

    private static IpPrefix prefix(String route) {
        // The route must be in address/length form, as Builder writes it.
        int slash = route.indexOf('/');
        try {
            return new IpPrefix(InetAddress.getByName(route.substring(0, slash)), Integer.parseInt(route.substring(slash + 1)));
        } catch (IOException e) {
            throw new IllegalArgumentException(route, e);
        }
    }

    /**
     * Returns the first address of the family: 4 bytes for family 4, 16 bytes for anything else;
     * null when there is none.
     */
    private InetAddress address(int family) {
        for (InetAddress address : addresses) {
            if (address.getAddress().length == (family == 4 ? 4 : 16)) {
                return address;
            }
        }
        return null;
    }

    private void readLoop() {
        // The buffer is large enough for any single datagram, so no packet is cut short.
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        while (!closed) {
            try {
                buffer.clear();
                // Blocks until the app writes a packet. The IOException that closing the channel
                // causes ends the loop.
                hostEnd.receive(buffer);
                byte[] packet = new byte[buffer.position()];
                buffer.flip();
                buffer.get(packet);
                // Every packet goes to every waiting socket, and each socket's offer filters it by
                // protocol, ports and address.
                for (TunSocket socket : connecting) {
                    socket.offer(packet);
                }
                for (TunDatagram socket : listening) {
                    socket.offer(packet);
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void chatterLoop() {
        int round = 0;
        while (!closed) {
            try {
                Thread.sleep(250L);
                // Rotates through the DNS servers, one query every 250 ms. A server is only used
                // when the interface has an address of its family.
                InetAddress server = dnsServers.isEmpty() ? null : dnsServers.get(round++ % dnsServers.size());
                InetAddress source = server == null ? null : address(server.getAddress().length == 4 ? 4 : 6);
                if (source != null && !closed) {
                    inject(dnsQuery(source, server));
                }
            } catch (InterruptedException | IOException e) {
                return;
            }
        }
    }

    private static byte[] dnsQuery(InetAddress source, InetAddress server) {
        byte[] question = {(byte) 0x4c, 0x46, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0,
                7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 4, 'h', 'a', 'l', 'o', 0, 0, 1, 0, 1};
        // The UDP source port is taken from nanoTime, so successive queries usually differ; the
        // question itself is fixed.
        return IpPackets.build(source, server, IpPackets.UDP, IpPackets.udp(40000 + (int) (System.nanoTime() % 20000), 53, question));
    }

    private static void start(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        // Daemon threads do not keep the JVM alive when a test never closes the interface.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The JDK keeps a channel's descriptor to itself; the host hands it to the service the way a
     * kernel hands over a TUN descriptor. Unsafe reads the field without opening java.base.
     */
    private static FileDescriptor descriptorOf(DatagramChannel channel) {
        try {
            // Reads the channel's private fd field through Unsafe. The channel still owns the
            // descriptor, so closing the channel closes it.
            Field field = channel.getClass().getDeclaredField("fd");
            sun.misc.Unsafe unsafe = unsafe();
            return (FileDescriptor) unsafe.getObject(channel, unsafe.objectFieldOffset(field));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no descriptor for the TUN stand-in", e);
        }
    }

    /**
     * A TCP socket routed into the VPN: connect sends its SYN into the TUN and waits for the VPN to
     * answer (a SYN-ACK connects, a reset refuses). It carries no data afterwards.
     */
    private final class TunSocket extends Socket {
        private final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
        private volatile InetSocketAddress target;

        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException {
            // Bound first, so getLocalPort gives a real port for the SYN's source port and for
            // matching the answer.
            if (!isBound()) {
                bind(new InetSocketAddress(0));
            }
            target = (InetSocketAddress) endpoint;
            InetAddress source = address(target.getAddress().getAddress().length == 4 ? 4 : 6);
            // An interface that is closed, or has no address of the destination's family, counts
            // as unreachable.
            if (closed || source == null) {
                throw new ConnectException("Network is unreachable");
            }
            if (!captureVpnSockets) {
                // The packet leaves by another route and never reaches the TUN.
                throw new java.net.NoRouteToHostException("No route to host");
            }
            ByteBuffer syn = ByteBuffer.allocate(20);
            // The first twelve bytes of the TCP header: the local and target ports, a sequence
            // number taken from nanoTime, and an acknowledgement number of zero.
            syn.putShort((short) getLocalPort()).putShort((short) target.getPort()).putInt((int) System.nanoTime()).putInt(0);
            // The rest of the header: a length of five 32-bit words, only the SYN flag set, the
            // largest window, and a zero checksum and urgent pointer.
            syn.put((byte) 0x50).put((byte) 0x02).putShort((short) 65535).putShort((short) 0).putShort((short) 0);
            // Added before inject, so an answer that arrives at once is not missed by offer.
            connecting.add(this);
            try {
                inject(IpPackets.build(source, target.getAddress(), IpPackets.TCP, syn.array()));
                // A timeout of zero or less waits 30 seconds instead of without limit.
                long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout <= 0 ? 30_000 : timeout);
                while (true) {
                    long left = deadline - System.nanoTime();
                    byte[] answer = left > 0 ? answers.poll(left, TimeUnit.NANOSECONDS) : null;
                    if (answer == null) {
                        throw new SocketTimeoutException("connect timed out");
                    }
                    IpPackets.Parsed parsed = IpPackets.parse(answer);
                    // Byte 13 of the TCP header holds the flags: 0x04 is RST, and 0x12 is SYN and
                    // ACK together.
                    int flags = parsed.payload[13];
                    if ((flags & 0x04) != 0) {
                        throw new ConnectException("Connection refused");
                    }
                    // Answers carrying other flags are skipped, and the wait goes on until the
                    // deadline.
                    if ((flags & 0x12) == 0x12) {
                        return;
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new SocketTimeoutException("connect interrupted");
            } finally {
                // Removed on success, refusal and timeout alike, so the reader stops offering
                // packets to this socket.
                connecting.remove(this);
            }
        }

        void offer(byte[] packet) {
            // target is read once into a local, because connect sets it from another thread.
            InetSocketAddress wanted = target;
            try {
                IpPackets.Parsed parsed = IpPackets.parse(packet);
                // Only a TCP answer from the target's address and port back to this socket's local
                // port is kept; the ports are reversed from the SYN.
                if (wanted != null && parsed != null && parsed.protocol == IpPackets.TCP && parsed.payload.length >= 20
                        && IpPackets.port(parsed.payload, 0) == wanted.getPort()
                        && IpPackets.port(parsed.payload, 2) == getLocalPort()
                        && parsed.source.equals(wanted.getAddress())) {
                    answers.add(packet);
                }
            } catch (IOException ignored) {
            }
        }
    }

    /** The interface whose network this is, while it is up. */
    static TunHost of(Network network) {
        for (TunHost tun : ESTABLISHED) {
            // Closed interfaces are skipped, so a network whose TUN is down no longer captures
            // sockets.
            if (!tun.closed && network.equals(tun.network)) {
                return tun;
            }
        }
        return null;
    }

    /**
     * A socket the app bound to the VPN network (Network.bindSocket) is routed into the TUN, as
     * the kernel does: its connect sends the SYN into the TUN; once the VPN's side accepts it, the
     * connection's bytes go over the host's routes to the destination (the tunnel stand-in frames
     * no TCP payload, so the host carries them on as the gateway's NAT would). A datagram socket
     * sends each datagram into the TUN and receives what the VPN delivers back to its port.
     */
    void capture(Socket socket) throws IOException {
        // Keeps the read timeout the socket had when it was bound, for the outside connection.
        RoutedImpl impl = new RoutedImpl(socket.getSoTimeout());
        // Swaps Socket's private impl, so every later call on the app's own socket object goes
        // through RoutedImpl.
        replace(socket, Socket.class, "impl", impl);
    }

    void capture(java.net.DatagramSocket socket) throws IOException {
        // The replaced delegate is closed, releasing its port.
        replace(socket, java.net.DatagramSocket.class, "delegate", new TunDatagram()).close();
    }

    /** The JDK's Unsafe, which reads and sets fields that java.base keeps closed. */
    private static sun.misc.Unsafe unsafe() throws ReflectiveOperationException {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        // The Unsafe singleton is read from its private static field.
        return (sun.misc.Unsafe) unsafeField.get(null);
    }

    /** Sets a field of a JDK object that java.base keeps closed (as descriptorOf reads one). */
    private static java.io.Closeable replace(Object target, Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            sun.misc.Unsafe unsafe = unsafe();
            long offset = unsafe.objectFieldOffset(field);
            Object old = unsafe.getObject(target, offset);
            unsafe.putObject(target, offset, value);
            // Returns the old value when it can be closed, or else a no-op, so callers can always
            // close the result.
            return old instanceof java.io.Closeable ? (java.io.Closeable) old : () -> { };
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("socket not routed into the TUN stand-in", e);
        }
    }

    private final class RoutedImpl extends java.net.SocketImpl {
        /**
         * The real connection that carries the bytes once the TUN handshake succeeds. NO_PROXY
         * keeps any configured proxy out of the path.
         */
        private final Socket outside = new Socket(java.net.Proxy.NO_PROXY);
        private int timeout;

        RoutedImpl(int timeout) {
            this.timeout = timeout;
        }

        @Override
        protected void create(boolean stream) {
        }

        @Override
        protected void connect(String host, int port) throws IOException {
            connect(new InetSocketAddress(host, port), 0);
        }

        @Override
        protected void connect(InetAddress host, int port) throws IOException {
            connect(new InetSocketAddress(host, port), 0);
        }

        @Override
        protected void connect(SocketAddress endpoint, int connectTimeout) throws IOException {
            InetSocketAddress target = (InetSocketAddress) endpoint;
            // The handshake goes through the TUN first. A refusal or timeout there throws, so no
            // outside connection is made; the handshake socket closes once it is answered.
            try (Socket syn = new TunSocket()) {
                syn.connect(target, connectTimeout);
            }
            // Then connects to the routed local port when the destination is in ROUTES, or else to
            // the destination itself.
            InetSocketAddress routed = HaloHost.ROUTES.get(target.getAddress());
            outside.setSoTimeout(timeout);
            outside.connect(routed != null ? routed : target, connectTimeout);
            // address, port and localport are SocketImpl's own fields, which Socket reports as the
            // connection's remote and local endpoints.
            address = target.getAddress();
            port = target.getPort();
            localport = outside.getLocalPort();
        }

        @Override
        protected void bind(InetAddress host, int port) {
        }

        @Override
        protected void listen(int backlog) throws IOException {
            throw new IOException("not a server socket");
        }

        @Override
        protected void accept(java.net.SocketImpl socket) throws IOException {
            throw new IOException("not a server socket");
        }

        @Override
        protected java.io.InputStream getInputStream() throws IOException {
            return outside.getInputStream();
        }

        @Override
        protected java.io.OutputStream getOutputStream() throws IOException {
            return outside.getOutputStream();
        }

        @Override
        protected int available() throws IOException {
            return outside.getInputStream().available();
        }

        @Override
        protected void close() throws IOException {
            outside.close();
        }

        @Override
        protected void sendUrgentData(int data) {
        }

        @Override
        public void setOption(int option, Object value) throws java.net.SocketException {
            // Only SO_TIMEOUT is applied, to the outside socket too. Every other option is
            // accepted and dropped.
            if (option == SO_TIMEOUT) {
                timeout = (Integer) value;
                outside.setSoTimeout(timeout);
            }
        }

        @Override
        public Object getOption(int option) throws java.net.SocketException {
            // Values are read back from the outside socket, and unlisted options answer null.
            switch (option) {
                case SO_TIMEOUT: return timeout;
                case TCP_NODELAY: return outside.getTcpNoDelay();
                case SO_KEEPALIVE: return outside.getKeepAlive();
                case SO_LINGER: return outside.getSoLinger();
                case SO_BINDADDR: return outside.getLocalAddress();
                default: return null;
            }
        }
    }

    private final class TunDatagram extends java.net.DatagramSocket {
        private final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
        /**
         * The port is fixed per socket and taken from nanoTime. Answers are matched by this port
         * alone.
         */
        private final int port = 20000 + (int) (System.nanoTime() % 20000);
        private volatile int timeout;

        TunDatagram() throws java.net.SocketException {
            // Constructed with a null bind address, so the JDK leaves this socket unbound.
            super((SocketAddress) null);
        }

        @Override
        public void send(java.net.DatagramPacket packet) throws IOException {
            InetAddress source = address(packet.getAddress().getAddress().length == 4 ? 4 : 6);
            if (closed || source == null) {
                throw new java.net.NoRouteToHostException("Network is unreachable");
            }
            // Registered on send, so the socket only receives after it has sent at least once.
            listening.add(this);
            // Only the packet's slice from offset for length bytes is sent.
            byte[] data = java.util.Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
            inject(IpPackets.build(source, packet.getAddress(), IpPackets.UDP, IpPackets.udp(port, packet.getPort(), data)));
        }

        @Override
        public void receive(java.net.DatagramPacket packet) throws IOException {
            byte[] answer;
            try {
                // A timeout of zero or less waits without limit, matching DatagramSocket's meaning
                // of zero.
                answer = answers.poll(timeout <= 0 ? Long.MAX_VALUE : timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupt stays set on the thread and is reported as a timeout.
                answer = null;
            }
            if (answer == null) {
                throw new SocketTimeoutException("Receive timed out");
            }
            IpPackets.Parsed parsed = IpPackets.parse(answer);
            // The data follows the 8-byte UDP header, and it is cut to fit when the caller's
            // buffer is shorter.
            int length = Math.min(parsed.payload.length - 8, packet.getData().length - packet.getOffset());
            System.arraycopy(parsed.payload, 8, packet.getData(), packet.getOffset(), length);
            packet.setLength(length);
            packet.setAddress(parsed.source);
            // Sets the reply's source port, so the caller can answer it.
            packet.setPort(IpPackets.port(parsed.payload, 0));
        }

        @Override
        public synchronized void setSoTimeout(int timeout) {
            this.timeout = timeout;
        }

        @Override
        public synchronized int getSoTimeout() {
            return timeout;
        }

        @Override
        public void close() {
            // Unregistered first, so the reader stops offering packets to it.
            listening.remove(this);
            super.close();
        }

        void offer(byte[] packet) {
            try {
                IpPackets.Parsed parsed = IpPackets.parse(packet);
                if (parsed != null && parsed.protocol == IpPackets.UDP && parsed.payload.length >= 8
                        && IpPackets.port(parsed.payload, 2) == port) {
                    answers.add(packet);
                }
            } catch (IOException ignored) {
            }
        }
    }

    /** VpnService.Builder on the host: records the configuration and establishes a TunHost. */
    @Implements(VpnService.Builder.class)
    public static final class Builder {
        @RealObject
        private VpnService.Builder real;
        /**
         * Each builder records into its own TunHost, and establish opens that one.
         */
        private final TunHost tun = new TunHost();

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
            tun.addresses.add(InetAddress.getByName(address));
            // Returns the real builder so the app's chained calls go on. The prefix length is not
            // recorded.
            return real;
        }

        @Implementation
        protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
            tun.addresses.add(address);
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            tun.routes.add(address + "/" + prefixLength);
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
            tun.routes.add(address.getHostAddress() + "/" + prefixLength);
            return real;
        }

        @Implementation
        protected VpnService.Builder excludeRoute(IpPrefix prefix) {
            tun.excludedRoutes.add(prefix.getAddress().getHostAddress() + "/" + prefix.getPrefixLength());
            return real;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws IOException {
            tun.dnsServers.add(InetAddress.getByName(address));
            return real;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(InetAddress address) {
            tun.dnsServers.add(address);
            return real;
        }

        @Implementation
        protected VpnService.Builder setBlocking(boolean blocking) {
            // Blocking mode is not recorded; reads on the descriptor always block.
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // Establishing without any address is refused.
            if (tun.addresses.isEmpty()) {
                throw new IllegalArgumentException("no address");
            }
            return tun.open();
        }
    }
}
