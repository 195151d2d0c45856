// Stand-in: a library interface that R8 merged into app.vpn.AppUtils; no member of it is called.
package app.executor;

public interface ProviderCallbacks {
}
