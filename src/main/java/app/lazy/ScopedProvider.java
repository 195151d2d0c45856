/*
 * Marker provider type with no members of its own; SingletonProvider.of wraps these.
 */
package app.lazy;

import app.provider.Provider;

public interface ScopedProvider extends Provider {
}
