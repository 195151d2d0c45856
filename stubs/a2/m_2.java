// Stand-in: Play services' GoogleApiClient.OnConnectionFailedListener under R8's name (an internal OnConnectionFailedListener).
package a2;

public interface m_2 extends b2.o_2 {
}
