// Stand-in: datatransport's runtime.backends.TransportBackend under R8's name.
package k1;

/**
 * No methods here; the library's backend declares decorate and send.
 */
public interface e {
}
