// Stand-in: javax.inject.Provider under an invented name.
package app.provider;

public interface Provider<T> {
    T get();
}
