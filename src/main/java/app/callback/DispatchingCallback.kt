/*
 * Packs several small callbacks into one class: the constructor's mode picks what each invoke
 * does, while the inset and activity-result overrides ignore it. Arguments must match the types
 * the chosen mode casts to, or a ClassCastException is thrown.
 */
package app.callback

import android.net.RouteInfo
import android.os.CancellationSignal
import android.view.View
import androidx.activity.result.ActivityResultCallback
import app.halo.ManagementNetworkCandidate
import app.halo.RegionInfo
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import java.util.concurrent.ThreadLocalRandom
import y.m_2
import y.q0_2
import y.w_2

/**
 * Shared implementation of several small callbacks; [mode] selects which one runs.
 */
class DispatchingCallback(val mode: Int) :
    (Any?, Any?) -> Any?, ActivityResultCallback<Boolean?>, (Any?) -> Any?, m_2 {

    override fun b(view: View, insets: q0_2): q0_2 {
        // Pads the view by the larger of the bar/cutout insets and the IME insets.
        val bars = (w_2.a(view) ?: insets).a.g(135)
        val padding = r.b.a(bars, insets.a.f(8))
        view.setPadding(padding.a, padding.b, padding.c, padding.d)
        return insets
    }

    override fun onActivityResult(result: Boolean?) {
        // The result is not used.
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (mode) {
            0 -> {
                val signal = p1 as CancellationSignal?
                val callback = p2 as () -> Any?
                e1.h0_2.c(signal, callback)
            }
            2, 5, 10, 11 -> {
                val signal = p1 as CancellationSignal?
                val callback = p2 as () -> Any?
                // Runs the callback only while the signal has not been cancelled.
                if (!h0.e.a(signal)) {
                    callback()
                }
            }
            else -> {
                // Every mode not listed above lands here, so p1 and p2 must be a Socket and an
                // address; connect blocks for up to 1500 ms and throws if it fails.
                val socket = p1 as Socket
                val endpoint = p2 as InetSocketAddress
                socket.connect(endpoint, 1500)
            }
        }
        return Unit
    }

    override fun invoke(p1: Any?): Any? {
        return when (mode) {
            // Masking with 0xff keeps a negative byte to two digits: -1 becomes ff, not ffffffff.
            4 -> String.format("%02x", (p1 as Byte).toInt() and 0xff)
            6 -> (p1 as ManagementNetworkCandidate).isVpn
            7 -> (p1 as ManagementNetworkCandidate).hasInternet
            8 -> (p1 as ManagementNetworkCandidate).isValidated
            // Nothing to do with the connection.
            9 -> Unit
            12 -> (p1 as IndexedValue<*>).index
            13 -> (p1 as RegionInfo).sortOrder
            14 -> (p1 as String).replaceFirstChar { it.titlecase(Locale.ROOT) }
            16 -> {
                // nextLong excludes its bound, so adding one gives a result from 0 to p1
                // inclusive, for example 0..5 when p1 is 5; p1 must not be negative.
                val n = (p1 as Long) + 1L
                ThreadLocalRandom.current().nextLong(n)
            }
            17 -> (p1 as RouteInfo).isDefaultRoute
            // Byte length of the destination address: 4 for IPv4, 16 for IPv6.
            18 -> (p1 as RouteInfo).destination.address.address.size
            else -> {
                val exception = p1 as Throwable
                exception.cause
            }
        }
    }
}
