// Stand-in: an unidentified Play Billing internal under R8's name; its only caller null-checks it.
package com.google.android.gms.internal.play_billing;

public final class v1_2 {
}
