/*
 * Routes many small, unrelated operations through one function-object class. The integer kind and
 * the untyped target, both fixed at construction, select which branch each interface method runs.
 * perform handles local event-store jobs: reading dropped-event counts, cleaning up by age,
 * clearing drop records after a metrics upload, and handing on every transport context that still
 * has stored events. sendRequest posts a gzipped JSON batch and maps open and encode failures to
 * synthetic status codes. The remaining methods cover delimiter search, certificate pin checks,
 * opening connections, queuing work on controller executors, computing retry delays and forwarding
 * results to callbacks. Each kind must be paired with a target of the type its branch casts to, or
 * a ClassCastException is raised.
 */
package app.telemetry

import android.util.Base64
import android.util.Log
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import androidx.emoji2.text.w_2
import androidx.lifecycle.t0_2
import app.halo.session.Activation
import account.DeploymentState
import callback.Callback
import callback.ProbeFunction
import callback.TwoArgFunction
import create.CreateController
import create.CreateDispatch
import create.CreateResultCallback
import credential.flow.CredentialRequestHandler
import credential.CredentialResultCallback
import clock.Deployment as VerifiedDeployment
import transport.EventContext as TransportTarget
import encoding.EncodingFailure
import failures.FailureInfo
import app.callback.DispatchingCallback as MappingFunction
import json.JsonEncoderConfig
import json.JsonObjectWriter
import app.vpn.AppUtils as TransportLog
import management.ManagementClient
import app.halo.ManagementNetworkCandidate
import password.PasswordController
import password.PasswordDispatch
import password.PasswordResultCallback
import persistence.CleanUpTransaction
import persistence.EventStore as LocalEventStore
import priorities.PriorityCodes
import publickey.PublicKeyController
import publickey.PublicKeyDispatch
import request.UploadResult
import app.halo.account.SqliteEventStoreWork as RowHandler
import signin.SignInController
import signin.SignInDispatch
import signin.SignInResultCallback
import sync.GuardedWork
import transport.CctUploader
import transport.UploadResponse
import upload.MetricsUploadJob
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.net.ssl.HttpsURLConnection

// Function object shared by several call sites; [kind] selects the body each method runs.
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
class DispatchingTask(@JvmField val kind: Int, @JvmField val target: Any?) :
    Callback,
    TwoArgFunction,
    ProbeFunction,
    GuardedWork {

    // Certificate pin check for the management connection; the client itself is not kept.
    constructor(client: ManagementClient, expectedPin: String) : this(10, expectedPin)

    /**
     * Kinds 22, 23 and 24 expect the event store or the upload job as target. Any other kind
     * expects a w_2 whose d holds the store and whose e holds a t0_2. Each database branch commits
     * only when no exception escapes, and endTransaction in finally rolls back otherwise.
     */
    override fun perform(): Any? {
        val d = target
        when (kind) {
            22 -> {
                val store = d as LocalEventStore
                // The w_2 and the map start empty and are handed together to RowHandler, so each
                // call begins from fresh state rather than reusing earlier results.
                val builder = w_2()
                builder.c = null
                builder.d = ArrayList<Any?>()
                builder.e = null
                builder.f = ""
                val map = HashMap<Any?, Any?>()
                val database = store.database()
                database.beginTransaction()
                val metrics = try {
                    // tryWithCursor runs the handler over the rows of log_event_dropped, and its
                    // return value becomes the result of this branch.
                    val result = LocalEventStore.tryWithCursor(
                        database.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            arrayOf()
                        ),
                        RowHandler(store, map, builder, 5)
                    )
                    // Success is marked only after the read finishes, so an exception from the
                    // handler leaves the transaction to be rolled back in finally.
                    database.setTransactionSuccessful()
                    result
                } finally {
                    database.endTransaction()
                }
                return metrics
            }
            23 -> {
                val store = d as LocalEventStore
                // The cutoff is now minus the configured age. For example, a time of 10,000,000 ms
                // and an age of 7,000,000 ms give a cutoff of 3,000,000 ms for CleanUpTransaction,
                // whose result is returned as an Int.
                val cutoff = store.clock.time() - store.config.cleanUpAgeMillis
                return store.inTransaction(CleanUpTransaction(store, cutoff)) as Int
            }
            24 -> {
                // The store is reached through the upload job rather than taken from the target
                // directly.
                val store = (d as MetricsUploadJob).metricsStore as LocalEventStore
                val database = store.database()
                database.beginTransaction()
                try {
                    // Both statements share one transaction, so the drop records are cleared and
                    // the last upload time is stamped together or not at all.
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.time())
                        .execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }
            else -> {
                // This branch reads the distinct contexts that stored events still reference, then
                // passes each one to t0_2.u with 1 and false.
                val builder = d as w_2
                val database = (builder.d as LocalEventStore).database()
                database.beginTransaction()
                val list = try {
                    // The join with events keeps only contexts that have at least one stored
                    // event, and distinct collapses contexts that have several events into one
                    // row.
                    val cursor = database.rawQuery(
                        "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                        arrayOf()
                    )
                    val rows = try {
                        val contexts = ArrayList<Any?>()
                        while (cursor.moveToNext()) {
                            val contextBuilder = TransportTarget.builder()
                            contextBuilder.y(cursor.getString(1))
                            // Column 2 holds the priority as a number, which is mapped back
                            // through PriorityCodes.fromValue.
                            contextBuilder.f = PriorityCodes.fromValue(cursor.getInt(2))
                            val extras = cursor.getString(3)
                            // Extras are stored as Base64 text. A null column stays null instead
                            // of being decoded, and flag 0 is Base64.DEFAULT.
                            contextBuilder.e_2 = if (extras == null) null else Base64.decode(extras, 0)
                            contexts.add(contextBuilder.a())
                        }
                        contexts
                    } finally {
                        // The cursor is closed even when building a context throws, before the
                        // outer transaction ends.
                        cursor.close()
                    }
                    database.setTransactionSuccessful()
                    rows
                } finally {
                    database.endTransaction()
                }
                // These calls run after endTransaction, so the per-context work happens outside
                // the read transaction.
                for (item in list) {
                    (builder.e as t0_2).u(item as TransportTarget, 1, false)
                }
                return null
            }
        }
    }

    /**
     * Posts t0.e_2 as gzipped JSON to the URL in t0.d and returns an UploadResponse holding the
     * status code, an optional redirect URL and the wait before the next request. Failures while
     * opening or writing become 500 for connection or host-lookup errors and 400 for encoding or
     * other I/O errors.
     */
    @Throws(IOException::class)
    fun sendRequest(t0: t0_2): UploadResponse {
        val uploader = target as CctUploader
        val url = t0.d as URL
        val tag = "TRuntime." + "CctTransportBackend"
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Making request to: %s", url))
        }
        val connection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30,000 ms, while the read timeout comes from the
        // uploader.
        connection.connectTimeout = 30000
        connection.readTimeout = uploader.readTimeout
        connection.doOutput = true
        // Redirects are not followed here; 301, 302 and 307 are handed back to the caller with
        // their Location instead.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", "datatransport/3.1.8 android/")
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        // The API key header is sent only when t0.f is non-null.
        val apiKey = t0.f as String?
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        // Catch order matters here. ConnectException and UnknownHostException are subclasses of
        // IOException, so they must come first to be reported as 500 rather than 400.
        try {
            // The nested use blocks close the gzip stream before the connection stream, which
            // writes the gzip trailer so the body is complete before the response is read.
            connection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { stream ->
                    val encoder = uploader.encoder
                    val request = t0.e_2
                    val writer = BufferedWriter(OutputStreamWriter(stream))
                    val config = encoder.config as JsonEncoderConfig
                    // Object encoders, value encoders, the fallback encoder and null handling all
                    // come from the uploader encoder's JSON config.
                    val jsonWriter = JsonObjectWriter(
                        writer,
                        config.objectEncoders,
                        config.valueEncoders,
                        config.fallbackEncoder,
                        config.ignoreNullValues
                    )
                    jsonWriter.add(request)
                    // finish and flush push buffered JSON through the BufferedWriter into the gzip
                    // stream before the use block closes it.
                    jsonWriter.finish()
                    jsonWriter.output.flush()
                }
            }
        } catch (e: ConnectException) {
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return UploadResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return UploadResponse(500, null, 0L)
        } catch (e: EncodingFailure) {
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return UploadResponse(400, null, 0L)
        } catch (e: IOException) {
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return UploadResponse(400, null, 0L)
        }
        // Reading responseCode waits for the server's reply. An IOException raised here is outside
        // the try block and reaches the caller.
        val responseCode = connection.responseCode
        val statusTag = "TRuntime." + "CctTransportBackend"
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }
        TransportLog.debug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))
        TransportLog.debug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))
        // Redirect statuses return the Location header as a URL with a zero wait, and the body is
        // left unread.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            val location = connection.getHeaderField("Location")
            return UploadResponse(responseCode, URL(location), 0L)
        }
        // Any other code that is not 200 is returned without reading the body and with a zero
        // wait.
        if (responseCode != 200) {
            return UploadResponse(responseCode, null, 0L)
        }
        connection.inputStream.use { inputStream ->
            val stream = if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                GZIPInputStream(inputStream)
            } else {
                inputStream
            }
            stream.use {
                // Only the next-request wait is taken from the JSON, so a body carrying 60000
                // yields UploadResponse(200, null, 60000).
                val nextRequestMillis = UploadResult.fromJson(BufferedReader(InputStreamReader(it))).nextRequestWaitMillis
                return UploadResponse(responseCode, null, nextRequestMillis)
            }
        }
    }

    /**
     * The argument order differs from the client call: the verified deployment comes first here
     * but third in refreshProvider, and null fills the last argument.
     */
    override fun combine(o: Any?, o1: Any?, o2: Any?): Any? {
        val client = target as ManagementClient
        val verifiedDeployment = o as VerifiedDeployment
        val current = o1 as DeploymentState
        val activation = o2 as Activation
        return client.refreshProvider(current, activation, verifiedDeployment, null)
    }

    /**
     * Kinds 3 and 4 search a CharSequence from a start index and return a Pair of match index and
     * match length, or null when nothing matches. Any other kind stores both arguments as a Pair
     * in the target AtomicReference and returns Unit.
     */
    override fun findRange(o: Any?, o1: Any?): Any? {
        val d = target
        when (kind) {
            3 -> {
                val delimiters = d as CharArray
                val sequence = o as CharSequence
                val startIndex = o1 as Int
                // The search is case-sensitive and each delimiter is one char, so the length is
                // always 1. For example, delimiters ',' and ';' over "a;b" from index 0 give (1,
                // 1).
                val index = sequence.indexOfAny(delimiters, startIndex, false)
                return if (index >= 0) Pair(index, 1) else null
            }
            4 -> {
                val delimiters = d as List<*>
                val sequence = o as CharSequence
                val startIndex = o1 as Int
                var match: Pair<Int, String>? = null
                // A single delimiter uses plain indexOf, while several delimiters are tried in
                // turn at each position.
                if (delimiters.size == 1) {
                    val delimiter = delimiters.single() as String
                    val index = sequence.indexOf(delimiter, startIndex)
                    if (index >= 0) {
                        match = Pair(index, delimiter)
                    }
                } else {
                    // A negative start is clamped to 0. The range runs up to length inclusive,
                    // where only an empty delimiter can match.
                    val indices = IntRange(if (startIndex >= 0) startIndex else 0, sequence.length)
                    // Both branches run the same scan, and at each index the first delimiter in
                    // list order wins. So ["ab", "a"] over "xab" gives (1, 2), while ["a", "ab"]
                    // gives (1, 1).
                    if (sequence is String) {
                        for (index in indices) {
                            val found = delimiters.firstOrNull {
                                (it as String).regionMatches(0, sequence, index, it.length, false)
                            } as String?
                            if (found != null) {
                                match = Pair(index, found)
                                break
                            }
                        }
                    } else {
                        for (index in indices) {
                            val found = delimiters.firstOrNull {
                                (it as String).regionMatches(0, sequence, index, it.length, false)
                            } as String?
                            if (found != null) {
                                match = Pair(index, found)
                                break
                            }
                        }
                    }
                }
                // The matched delimiter is reduced to its length, so kinds 3 and 4 return the same
                // shape.
                return if (match != null) Pair(match.first, match.second.length) else null
            }
            else -> {
                val reference = d as AtomicReference<Any?>
                reference.set(Pair(o, o1))
                return Unit
            }
        }
    }

    /**
     * Kinds 7, 8, 13 and 15 wrap the argument in the controller's dispatch runnable and queue it
     * on that controller's executor. The other kinds work on the argument directly. Unknown kinds
     * render the argument as text and print "(this Collection)" when it is the target itself
     * instead of calling its toString.
     */
    override fun handleEvent(o: Any?): Any? {
        val d = target
        when (kind) {
            7 -> {
                val controller = d as SignInController
                controller.executor().execute(SignInDispatch(controller, o, 1))
                return Unit
            }
            8 -> {
                val controller = d as CreateController
                controller.executor.execute(CreateDispatch(controller, o, 1))
                return Unit
            }
            10 -> {
                // Compares the SHA-256 of the server's leaf certificate with the expected pin.
                val expectedPin = d as String
                val connection = o as HttpURLConnection
                // A connection that is not HTTPS is rejected before connecting, so the pin is
                // checked only against a TLS peer.
                val secureConnection = connection as? HttpsURLConnection
                    ?: throw IllegalStateException("sdpn_android_management_tls_unavailable")
                // connect() must run first, because serverCertificates is only available once the
                // handshake has completed.
                secureConnection.connect()
                val certificates = secureConnection.serverCertificates
                // Only the first certificate in the chain is hashed. An empty chain or an entry
                // that is not X.509 throws IllegalStateException with the same message a mismatch
                // uses.
                val certificate = certificates.firstOrNull() as? X509Certificate
                    ?: throw IllegalStateException("sdpn_android_refresh_tls_pin_invalid")
                val digest = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
                // Each byte becomes two lowercase hex digits, so a matching pin is 64 lowercase
                // hex characters, and an uppercase pin never matches.
                val actual = digest.joinToString(separator = "") { String.format("%02x", it) }
                if (actual != expectedPin) {
                    throw IllegalArgumentException("sdpn_android_refresh_tls_pin_invalid")
                }
                return Unit
            }
            11 -> {
                val endpoint = d as URL
                val candidate = o as ManagementNetworkCandidate
                // The connection is opened through the candidate's network object rather than
                // through URL.openConnection.
                return candidate.network.openConnection(endpoint) as HttpURLConnection
            }
            13 -> {
                val controller = d as PasswordController
                controller.executor().execute(PasswordDispatch(controller, o, 0))
                return Unit
            }
            15 -> {
                val controller = d as PublicKeyController
                controller.executor.execute(PublicKeyDispatch(controller, o, 1))
                return Unit
            }
            17 -> {
                val function = d as MappingFunction
                val item = o as IndexedValue<*>
                // A null rank maps to Int.MAX_VALUE, which places unranked items after all ranked
                // ones in an ascending order.
                val rank = function.invoke(item.value) as Int?
                return rank ?: Int.MAX_VALUE
            }
            18 -> {
                // Keeps half of the delay and lets the wrapped function pick the other half.
                val function = d as (Any?) -> Any?
                val delay = o as Long
                // For a delay of 1000, half is 500, the function receives 500 and 500 is added to
                // its result. For an odd 1001, the function receives 501, so no millisecond is
                // lost.
                val half = delay / 2
                return (function(delay - half) as Number).toLong() + half
            }
            20 -> {
                val executor = d as ExecutorService
                val runnable = o as Runnable
                executor.execute(runnable)
                return Unit
            }
            21 -> {
                // Retry delay: the larger of the jittered attempt backoff and the server's retry hint.
                val error = d as Throwable
                val failures = o as Long
                // retryAfterSeconds may return null, and the server hint then counts as 0.
                val retryAfter = FailureInfo.retryAfterSeconds(error)
                val jitterSource = MappingFunction(16)
                val halfJitter: ProbeFunction = DispatchingTask(18, jitterSource)
                // Failures are clamped to 1..30, giving a base backoff of 1 s to 30 s before
                // jitter. For example, 3 failures send 3000 to kind 18, which keeps 1500 and adds
                // MappingFunction(16)'s result for 1500. A retry hint of 200 s is capped at
                // 120,000 ms and wins whenever it is larger.
                val attempts = Math.min(30L, Math.max(1L, failures))
                val second = 1000L
                return Math.max(
                    (halfJitter.handleEvent(attempts * second) as Number).toLong(),
                    (retryAfter ?: 0L).coerceIn(0L, 120L) * second
                )
            }
            else -> return if (o === d) "(this Collection)" else o.toString()
        }
    }

    /**
     * Forwards a result to the callback that kind selects; kind 14 and every unlisted kind both go
     * to CredentialResultCallback.
     */
    fun accept(o: Any?) {
        when (kind) {
            // Kind 1 passes the handler and the result to the static method on
            // CredentialProviderPlayServicesImpl instead of calling a callback.
            1 -> CredentialProviderPlayServicesImpl.`$r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc`(target as CredentialRequestHandler, o)
            6 -> (target as SignInResultCallback).onResult(o)
            9 -> (target as CreateResultCallback).onResult(o)
            12 -> (target as PasswordResultCallback).onResult(o)
            14 -> (target as CredentialResultCallback).onResult(o)
            else -> (target as CredentialResultCallback).onResult(o)
        }
    }
}
