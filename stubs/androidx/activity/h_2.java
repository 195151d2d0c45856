// Stand-in: ComponentActivity's ActivityResultRegistry (androidx.activity) under R8's name.
package androidx.activity;

public final class h_2 extends androidx.activity.result.h_2 {
}
