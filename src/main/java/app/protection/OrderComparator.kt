/*
 * Compares items in one of three modes picked by order: mode 0 compares NetworkHandle values by
 * validated, mode 1 compares map entries by String key, and any other value compares map entries
 * by their key's natural ordering.
 */
package app.protection

import app.vpn.AppUtils

class OrderComparator(
    val order: Int
) : Comparator<Any> {

    override fun compare(a: Any, b: Any): Int {
        when (order) {
            // Descending by validated, since b and a are swapped.
            0 -> return AppUtils.compareNullable(
                (b as NetworkHandle).validated,
                (a as NetworkHandle).validated
            )

            1 -> return AppUtils.compareNullable(
                (a as Map.Entry<*, *>).key as String,
                (b as Map.Entry<*, *>).key as String
            )

            else -> {
                // A key that is not Comparable, or keys of unlike types, throw ClassCastException
                // here.
                val first = a as Map.Entry<*, *>
                val second = b as Map.Entry<*, *>
                @Suppress("UNCHECKED_CAST")
                return (first.key as Comparable<Any>).compareTo(second.key as Comparable<Any>)
            }
        }
    }
}
