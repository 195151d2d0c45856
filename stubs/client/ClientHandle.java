// Stand-in: an unidentified Play services client type (used as a type only).
package client;

public interface ClientHandle {
}
