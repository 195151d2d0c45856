/*
 * Builds the Robolectric host around the app. install empties the static host-name and route
 * tables, records the application and a clock baseline, and registers one validated Wi-Fi network
 * whose sockets follow ROUTES. While the app runs, run keeps the device clock in step with wall
 * time and calls runServices. runServices plays the system's part for HaloVpnService, creating,
 * starting and destroying one controller from the intents the app sent. HostNetwork answers name
 * lookups from HOSTS and hands sockets bound to the VPN network to the TunHost that owns it. All
 * of this state is static and shared with TunHost, so install must run first in every test.
 */
package com.lightningflow.halo.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;

import com.lightningflow.halo.vpn.HaloVpnService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.SocketFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The rest of the host under Robolectric: an underlying network with internet access whose
 * sockets reach this machine's stand-ins (a public address or host name is mapped to a loopback
 * port, as DNS and routing would take it to the real server), and the system's part in running
 * the VPN service: a startService or stopService the app makes is carried out on HaloVpnService.
 *
 * Use with {@code @Config(shadows = {TunHost.Builder.class, HaloHost.HostNetwork.class})}, call
 * {@link #install()} before the app starts and {@link #runServices()} while it runs.
 */
public final class HaloHost {
    /** Host names this machine's "DNS" knows. */
    public static final Map<String, InetAddress[]> HOSTS = new ConcurrentHashMap<>();
    /** Where connections to an outside address really go (any port). */
    public static final Map<InetAddress, InetSocketAddress> ROUTES = new ConcurrentHashMap<>();
    /**
     * At most one service instance exists; this is null when none runs.
     */
    private static ServiceController<HaloVpnService> service;
    /** The application the host was installed into (each test has a new one). */
    private static Application installedIn;
    /** How far the device time run aims for is from real time, and the device time run last left. */
    private static long clockOffset;
    /**
     * clockLeft is the uptime that run last reached, and clockOffset is the target uptime minus
     * wall time.
     */
    private static long clockLeft;

    private HaloHost() {
    }

    /** A Wi-Fi network with validated internet access, as the device's underlying network. */
    public static void install() {
        HOSTS.clear();
        ROUTES.clear();
        // Resetting every static here keeps one test's hosts, routes, service and interfaces out
        // of the next.
        service = null;
        installedIn = RuntimeEnvironment.getApplication();
        // The offset is taken so the target equals the current uptime at install, so the first run
        // does not jump the clock.
        clockLeft = android.os.SystemClock.uptimeMillis();
        clockOffset = clockLeft - System.currentTimeMillis();
        TunHost.ESTABLISHED.clear();
        // Sockets on the VPN network go into the TUN unless a test clears this after install.
        TunHost.captureVpnSockets = true;
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = Shadows.shadowOf(connectivity);
        // A fresh Wi-Fi network, so it carries this host's Network shadow (networks made before,
        // under another configuration, keep the shadow they were made with).
        shadow.clearAllNetworks();
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadow.addNetwork(ShadowNetwork.newInstance(1), info);
        shadow.setActiveNetworkInfo(info);
        // (Setting the active network may make the network object anew: configure what is there.)
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            Shadows.shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadow.setNetworkCapabilities(network, capabilities);
            // RoutedSocket sends any outside address listed in ROUTES to its loopback port.
            Shadows.shadowOf(network).setSocketFactory(new NetworkSocketFactory(RoutedSocket::new));
        }
    }

    /** Whether this test installed the host. */
    public static boolean isInstalled() {
        // This compares by identity. Each test gets a new application, so a host installed by an
        // earlier test reads false.
        return installedIn == RuntimeEnvironment.getApplication();
    }

    /** The user has given the app the VPN permission (VpnService.prepare answers null). */
    public static void grantVpnPermission() {
        ShadowVpnService.setPrepareResult(null);
    }

    /**
     * Lets the device run for a while: the main looper runs what falls due and the device's
     * clocks (SystemClock, which Robolectric only moves when told) keep pace with real time, as
     * the service's timers and the proofs' clock checks need. Started and stopped services are
     * carried out along the way.
     */
    public static void run(long millis) throws InterruptedException {
        // The loop ends when wall time reaches end. Each pass sleeps at most 50 ms and at least 1
        // ms.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(Math.min(50L, Math.max(1L, end - System.currentTimeMillis())));
            // The clocks are brought to a target that keeps pace with real time, the host's own
            // work between steps included, and with what the test moved them by itself. Time the
            // looper's frames add on their own is caught up to, not added.
            clockOffset += android.os.SystemClock.uptimeMillis() - clockLeft;
            // Example: the last pass ended at uptime 1000 and nothing moved it since. If wall time
            // moved 50 ms, the target is 1050 and the step is 50. If uptime is already past the
            // target, the step is 0 rather than negative.
            long step = Math.max(0L, System.currentTimeMillis() + clockOffset - android.os.SystemClock.uptimeMillis());
            ShadowLooper.idleMainLooper(step, java.util.concurrent.TimeUnit.MILLISECONDS);
            // Recorded after idling, so the next pass only sees the changes made outside this
            // loop.
            clockLeft = android.os.SystemClock.uptimeMillis();
            // Services are carried out on every pass, so a start requested by work the looper just
            // ran happens in the same pass.
            runServices();
        }
    }

    /** Names a host (e.g. the relay's) that resolves to the given addresses. */
    public static void host(String name, String... addresses) throws UnknownHostException {
        InetAddress[] resolved = new InetAddress[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            resolved[i] = InetAddress.getByName(addresses[i]);
        }
        // Names are stored lower-case, and HostNetwork lower-cases before lookup, so name matching
        // ignores case.
        HOSTS.put(name.toLowerCase(java.util.Locale.ROOT), resolved);
    }

    /** Sends connections to an outside address (e.g. the gateway's public one) to a local port. */
    public static void route(String address, int localPort) throws UnknownHostException {
        // Every port of the outside address goes to the one local port, and the original port is
        // dropped.
        ROUTES.put(InetAddress.getByName(address), new InetSocketAddress(InetAddress.getByName("127.0.0.1"), localPort));
    }

    /**
     * Carries out the service starts and stops the app has asked for since the last call. Returns
     * the running service, or null when none runs.
     */
    public static HaloVpnService runServices() {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        String name = HaloVpnService.class.getName();
        // Drains the queue of started-service intents. Intents for any other component are
        // skipped.
        for (Intent started = app.getNextStartedService(); started != null; started = app.getNextStartedService()) {
            ComponentName component = started.getComponent();
            if (component == null || !name.equals(component.getClassName())) {
                continue;
            }
            // A later start reuses the created service and only delivers another start command, as
            // the system does.
            if (service == null) {
                service = Robolectric.buildService(HaloVpnService.class, started).create();
            }
            // Each start is delivered with flags 0 and start id 1.
            service.withIntent(started).startCommand(0, 1);
        }
        for (Intent stopped = app.getNextStoppedService(); stopped != null; stopped = app.getNextStoppedService()) {
            ComponentName component = stopped.getComponent();
            // A stop destroys the service and forgets its controller, so a later start creates a
            // new instance.
            if (service != null && component != null && name.equals(component.getClassName())) {
                service.destroy();
                service = null;
            }
        }
        // This catches the service stopping itself, which sends no stop intent.
        if (service != null && Shadows.shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        return service != null ? service.get() : null;
    }

    /** The system's side of a running VPN service: whether always-on lockdown is set for it. */
    @Implements(VpnService.class)
    public static class HostVpnService extends ShadowVpnService {
        /** Android's "Block connections without VPN", as the system reports it. */
        public static volatile boolean lockdown;

        @Implementation
        protected boolean isLockdownEnabled() {
            // This reports whatever a test set; it is false until set.
            return lockdown;
        }
    }

    /** Network on the host: names resolve through {@link #HOSTS}, literals as themselves. */
    @Implements(Network.class)
    public static class HostNetwork extends ShadowNetwork {
        /**
         * The Network this shadow belongs to, used to find the TunHost that owns it.
         */
        @org.robolectric.annotation.RealObject
        private Network realNetwork;

        @Implementation
        protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            // Lookup order is HOSTS first, then address literals. Any other name fails as unknown.
            InetAddress[] known = HOSTS.get(host.toLowerCase(java.util.Locale.ROOT));
            if (known != null) {
                return known.clone();
            }
            // Only digits and dots, or any colon, are treated as an IPv4 or IPv6 literal and
            // parsed directly.
            if (host.matches("^[0-9.]+$") || host.contains(":")) {
                return new InetAddress[]{InetAddress.getByName(host)};
            }
            throw new UnknownHostException(host);
        }

        @Implementation
        protected InetAddress getByName(String host) throws UnknownHostException {
            // Returns the first address, so the order given to host() decides which one is
            // preferred.
            return getAllByName(host)[0];
        }

        /** A socket bound to the VPN's network goes into its TUN (TunHost.capture). */
        @Implementation
        protected void bindSocket(Socket socket) {
            // Only an interface that is up captures the socket. Binding to any other network
            // leaves the socket as it is.
            TunHost tun = TunHost.of(realNetwork);
            try {
                if (tun != null) {
                    tun.capture(socket);
                }
            } catch (IOException e) {
                // A failed capture is rethrown unchecked, so the bind call fails.
                throw new java.io.UncheckedIOException(e);
            }
        }

        @Implementation
        protected void bindSocket(java.net.DatagramSocket socket) {
            TunHost tun = TunHost.of(realNetwork);
            try {
                if (tun != null) {
                    tun.capture(socket);
                }
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
    }

    /** Connected sockets of the kind a network makes, for its socket factory. */
    static final class NetworkSocketFactory extends SocketFactory {
        /**
         * Supplies the kind of socket this network makes: RoutedSocket for the Wi-Fi network and
         * TunSocket for the VPN network.
         */
        private final java.util.function.Supplier<Socket> kind;

        NetworkSocketFactory(java.util.function.Supplier<Socket> kind) {
            this.kind = kind;
        }

        @Override
        public Socket createSocket() {
            return kind.get();
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            Socket socket = kind.get();
            socket.connect(new InetSocketAddress(host, port));
            return socket;
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            // The local address and port are ignored; the socket binds wherever its connect puts
            // it.
            return createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            Socket socket = kind.get();
            socket.connect(new InetSocketAddress(host, port));
            return socket;
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return createSocket(address, port);
        }
    }

    /** Sockets on the underlying network, with outside addresses routed to this machine. */
    static final class RoutedSocket extends Socket {
        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException {
            // An unresolved endpoint has no address, so it is not looked up in ROUTES and is
            // connected as given.
            InetSocketAddress target = (InetSocketAddress) endpoint;
            InetSocketAddress routed = target.getAddress() != null ? ROUTES.get(target.getAddress()) : null;
            // Socket.connect without a timeout calls this method with 0, so both forms are routed.
            super.connect(routed != null ? routed : target, timeout);
        }
    }
}
