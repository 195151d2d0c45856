// Stand-in: a library start/stop listener interface that R8 merged into HaloSupportUtils; its identity is not visible.
package hooks;

public interface LifecycleHooks {
    void onStart();

    void onStop();
}
