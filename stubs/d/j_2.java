// Stand-in: androidx's AppCompatActivity (a ComponentActivity) under R8's name; callers use only Activity's own members.
package d;

public class j_2 extends androidx.activity.k_2 {
}
