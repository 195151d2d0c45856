/*
 * get() is synchronized, so concurrent first calls invoke the factory once. If the factory throws
 * or returns null, store stays null and the next get() tries again. A result that is not a
 * SessionStore fails the cast.
 */
package util;

import app.halo.session.SessionStore;

import kotlin.jvm.functions.Function0;

/**
 * Builds the pending sign-out SessionStore on first use (opening the Android Keystore can fail,
 * so it is not done before it is needed) and hands out that one instance afterwards.
 */
public final class StoreProvider {
    private final Function0<?> factory;
    private SessionStore store;

    public StoreProvider(Function0<?> factory) {
        this.factory = factory;
    }

    public synchronized SessionStore get() {
        if (store == null) {
            store = (SessionStore) factory.invoke();
        }
        return store;
    }
}
