// Stand-in: Play services' GoogleApiClient.ConnectionCallbacks under R8's name (an internal ConnectionCallbacks).
package a2;

public interface l_2 extends b2.o_2 {
}
