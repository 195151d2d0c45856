/*
 * Refreshes an SDPN provider session over a management channel. refreshProvider first checks that
 * the stored capability matches the deployment's endpoint and has not expired. It then builds a
 * canonical JSON body and opens a connection on a non-VPN network, either the caller's or one
 * picked by chooseNetwork. The leaf pin is checked before the body is written. A 2xx reply echoing
 * the same session and capability with a future expiry yields a new DeploymentState. Every failure
 * is thrown as an IllegalStateException (transport or status) or an IllegalArgumentException
 * (binding or rejected reply), each carrying a string code.
 */
package management;

import account.DeploymentState;

import app.halo.session.Activation;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;

import app.common.util.AppUtils;
import app.halo.ApiException;
import app.halo.ManagementNetworkCandidate;
import app.telemetry.DispatchingTask;

import clock.Deployment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The management channel: refreshes the running SDPN session at the provider over TLS pinned to
 * the management server's leaf certificate, on a network underneath the VPN.
 */
public final class ManagementClient {
    /**
     * Applied separately to connecting and to each read, so each stage may take up to 15 seconds.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Source of the ConnectivityManager that chooseNetwork scans.
     */
    public final VpnService service;

    public ManagementClient(VpnService service) {
        this.service = service;
    }

    /**
     * Runs the provider refresh of current under deployment for the activation and returns the
     * refreshed state. A null network takes the first validated non-VPN network with internet.
     */
    public DeploymentState refreshProvider(DeploymentState current, Activation activation, Deployment deployment,
            ManagementNetworkCandidate network) {
        // The capability is bound to one endpoint, so a deployment whose base URL differs is
        // refused before any network work.
        String endpoint = deployment.managementBaseUrl + "/api/halo/sdpn/provider-refresh";
        if (!endpoint.equals(current.endpoint)) {
            throw new IllegalArgumentException("sdpn_android_refresh_capability_binding_invalid");
        }
        // An expiry equal to now already counts as expired.
        if (!current.expiresAt.isAfter(Instant.now())) {
            throw new IllegalStateException("sdpn_android_refresh_capability_expired");
        }
        // A network passed in is used as-is, without rechecking its capabilities.
        ManagementNetworkCandidate candidate = network != null ? network : chooseNetwork();
        // LinkedHashMap keeps the fields in insertion order, which is the order the canonical
        // encoder receives.
        LinkedHashMap body = new LinkedHashMap();
        body.put("schema", "lightningflow.halo.sdpn_provider_refresh.v1");
        body.put("activation_id", activation.activationId);
        body.put("device_id", activation.deviceId);
        body.put("session_id", current.sessionId);
        body.put("capability_id", current.capabilityId);
        body.put("secret", current.secret);
        body.put("timestamp", Instant.now().toString());
        // A 32-character hex nonce, paired with the timestamp, so each request body is unique.
        body.put("nonce", UUID.randomUUID().toString().replace("-", ""));
        StringBuilder canonical = new StringBuilder();
        AppUtils.appendCanonicalValue(canonical, body);
        byte[] bytes = canonical.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection;
        try {
            // Produces the HttpURLConnection for the endpoint from the chosen candidate; an
            // IOException here is reported as a write failure.
            connection = (HttpURLConnection) new DispatchingTask(11, new URL(endpoint)).findRange(candidate, null);
        } catch (IOException e) {
            throw new IllegalStateException("sdpn_android_management_http_write_failed", e);
        }
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Redirects are not followed, so a 3xx reply reaches the status check below and fails
            // rather than moving to another host.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);
            // All of these settings must be made before the pin check below connects, because
            // HttpURLConnection refuses them once connected; fixed-length mode sends exactly
            // bytes.length as Content-Length.
            connection.setFixedLengthStreamingMode(bytes.length);
            // Connects and checks the leaf pin before anything is sent.
            new DispatchingTask(this, current.tlsSha256).findRange(connection, null);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            } catch (IOException e) {
                throw new IllegalStateException("sdpn_android_management_http_write_failed", e);
            }
            int status;
            String text;
            try {
                status = connection.getResponseCode();
                // Replies of 400 and above carry their body on the error stream; it may be null,
                // which yields empty text.
                InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                text = stream == null ? "" : read(stream);
            } catch (SocketTimeoutException e) {
                throw new IllegalStateException("sdpn_android_management_http_read_timeout", e);
            } catch (IOException e) {
                throw new IllegalStateException("sdpn_android_management_http_read_failed", e);
            }
            // Any non-2xx status fails, including 1xx and 3xx.
            if (status < 200 || status >= 300) {
                // The ApiException cause carries the status and Retry-After for the back-off.
                Long retryAfter = null;
                try {
                    String header = connection.getHeaderField("Retry-After");
                    // Only whole-second values parse, so " 30 " gives 30; an HTTP-date or other
                    // text throws NumberFormatException and leaves the hint null.
                    retryAfter = header == null ? null : Long.valueOf(header.trim());
                } catch (NumberFormatException ignored) {
                }
                // FailureInfo.retryAfterSeconds later finds this ApiException in the cause chain
                // to read the hint.
                throw new IllegalStateException("sdpn_android_management_http_status_failed",
                        new ApiException(null, status, retryAfter));
            }
            // Empty or non-JSON text throws JSONException, which the catch below reports as a
            // rejection.
            JSONObject response = new JSONObject(text);
            // A missing expires_at, or one that is not an ISO-8601 instant, also ends in a
            // rejection.
            Instant expiresAt = Instant.parse(response.getString("expires_at"));
            // optBoolean gives false and optString gives "" for missing keys, so a reply lacking
            // ok, session_id or capability_id fails these checks unless the stored ID is itself
            // "".
            if (!response.optBoolean("ok") || !current.sessionId.equals(response.optString("session_id"))
                    || !current.capabilityId.equals(response.optString("capability_id")) || !expiresAt.isAfter(Instant.now())) {
                throw new IllegalArgumentException("sdpn_android_provider_refresh_rejected");
            }
            // Only the expiry changes; the endpoint equals current.endpoint, as checked at the
            // start.
            return new DeploymentState(current.sessionId, current.capabilityId, endpoint, current.tlsSha256, current.secret,
                    expiresAt);
        } catch (JSONException | java.time.format.DateTimeParseException e) {
            throw new IllegalArgumentException("sdpn_android_provider_refresh_rejected", e);
        } catch (IOException e) {
            // Any other IOException in the block, such as the ProtocolException that
            // setRequestMethod declares, is reported as a write failure.
            throw new IllegalStateException("sdpn_android_management_http_write_failed", e);
        } finally {
            // Runs on every exit once the connection exists, including exceptions.
            connection.disconnect();
        }
    }

    /**
     * Scans networks in getAllNetworks order, skipping VPNs and networks without internet; returns
     * the first validated one, else the first unvalidated one, else throws. Given [VPN,
     * unvalidated Wi-Fi, validated cellular] it returns cellular; given [VPN, unvalidated Wi-Fi]
     * it returns Wi-Fi.
     */
    private ManagementNetworkCandidate chooseNetwork() {
        ConnectivityManager manager = service.getSystemService(ConnectivityManager.class);
        ManagementNetworkCandidate fallback = null;
        if (manager != null) {
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    continue;
                }
                boolean validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                ManagementNetworkCandidate candidate = new ManagementNetworkCandidate(network, false, true, validated);
                if (validated) {
                    return candidate;
                }
                if (fallback == null) {
                    fallback = candidate;
                }
            }
        }
        // This also covers a null ConnectivityManager and an empty network list.
        if (fallback == null) {
            throw new IllegalStateException("sdpn_android_management_network_unavailable");
        }
        return fallback;
    }

    /**
     * Closes the stream whatever the outcome and decodes the collected bytes as UTF-8.
     */
    private static String read(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                // The check runs after each chunk, so exactly 1,048,576 bytes pass, while larger
                // bodies fail once the total goes over that, at most 4,096 bytes later.
                if (out.size() > 1024 * 1024) {
                    throw new IOException("sdpn_android_management_response_too_large");
                }
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
