/*
 * Lazily created, process-wide singleton holding a HandlerFactory. getInstance uses double-checked
 * locking on the volatile field, so concurrent first calls still create only one instance.
 */
package app.threading;

public final class AppExecutors {
    public static volatile AppExecutors instance;
    public final HandlerFactory helper = new HandlerFactory();

    public static AppExecutors getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (AppExecutors.class) {
            if (instance == null) {
                instance = new AppExecutors();
            }
        }
        return instance;
    }
}
