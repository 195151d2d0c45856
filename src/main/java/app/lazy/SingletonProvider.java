/*
 * Wraps a provider so that its value is created on the first successful get and reused afterwards,
 * using double-checked locking on a volatile field with UNINITIALIZED as the empty marker. Once a
 * value is stored the factory is dropped, so the wrapped provider is not called again.
 */
package app.lazy;

import app.provider.Provider;

public final class SingletonProvider implements Provider {
    public static final Object UNINITIALIZED = new Object();
    public volatile ScopedProvider factory;
    public volatile Object instance;

    public static Provider of(ScopedProvider provider) {
        // Already a SingletonProvider, so it is returned instead of being wrapped twice.
        if ((Object) provider instanceof SingletonProvider) {
            return provider;
        }
        SingletonProvider singletonProvider = new SingletonProvider();
        singletonProvider.instance = UNINITIALIZED;
        singletonProvider.factory = provider;
        return singletonProvider;
    }

    @Override
    public final Object get() {
        Object result = this.instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = this.instance;
                if (result == UNINITIALIZED) {
                    Object created = this.factory.get();
                    Object current = this.instance;
                    // Set here only if factory.get re-entered get on this thread; an identical
                    // value is accepted, a different one throws.
                    if (current != UNINITIALIZED && current != created) {
                        throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + current + " & " + created + ". This is likely due to a circular dependency.");
                    }
                    this.instance = created;
                    this.factory = null;
                    result = created;
                }
            }
        }
        return result;
    }
}
