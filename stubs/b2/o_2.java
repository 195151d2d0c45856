// Stand-in: Play services' internal ConnectionCallbacks / OnConnectionFailedListener (merged by R8) under R8's name; used only as a type.
package b2;

public interface o_2 {
}
