// Stand-in: datatransport's runtime.time.Clock under R8's name (time = getTime).
package vpn.internal;

public interface p {
    long time();
}
