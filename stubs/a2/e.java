// Stand-in: datatransport's BackendRegistry.BackendFactoryProvider under R8's names (z = get).
package a2;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Log;

import com.google.android.datatransport.cct.CctBackendFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class e {
    private static final String TAG = "BackendRegistry";
    private static final String BACKEND_KEY_PREFIX = "backend:";
    private static final String DISCOVERY_SERVICE = "com.google.android.datatransport.runtime.backends.TransportBackendDiscovery";

    private final Context applicationContext;
    private Map<String, String> backendProviders;

    public e(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** The backend factory declared for this name in the discovery service's manifest meta-data, or null. */
    public CctBackendFactory z(String name) {
        String className = backendProviders().get(name);
        if (className == null) {
            return null;
        }
        try {
            // Only a CctBackendFactory is returned here; any other backend factory class is logged
            // and gives null, unlike datatransport, which returns any BackendFactory.
            return (CctBackendFactory) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException ex) {
            Log.w(TAG, String.format("Class %s is not found.", className), ex);
        } catch (ReflectiveOperationException | ClassCastException ex) {
            Log.w(TAG, String.format("Could not instantiate %s.", className), ex);
        }
        return null;
    }

    private Map<String, String> backendProviders() {
        if (backendProviders == null) {
            backendProviders = readBackendProviders();
        }
        return backendProviders;
    }

    // Meta-data entries look like "backend:<factory class>" = "<name>[,<name>...]".
    private Map<String, String> readBackendProviders() {
        Bundle metadata = discoveryMetadata();
        if (metadata == null) {
            Log.w(TAG, "Could not retrieve metadata, returning empty list of transport backends.");
            return Collections.emptyMap();
        }
        Map<String, String> providers = new HashMap<>();
        for (String key : metadata.keySet()) {
            Object value = metadata.get(key);
            if (value instanceof String && key.startsWith(BACKEND_KEY_PREFIX)) {
                for (String name : ((String) value).split(",", -1)) {
                    String trimmed = name.trim();
                    if (!trimmed.isEmpty()) {
                        providers.put(trimmed, key.substring(BACKEND_KEY_PREFIX.length()));
                    }
                }
            }
        }
        return providers;
    }

    private Bundle discoveryMetadata() {
        try {
            PackageManager manager = applicationContext.getPackageManager();
            if (manager == null) {
                Log.w(TAG, "Context has no PackageManager.");
                return null;
            }
            ServiceInfo info = manager.getServiceInfo(new ComponentName(applicationContext, DISCOVERY_SERVICE), PackageManager.GET_META_DATA);
            if (info == null) {
                Log.w(TAG, "TransportBackendDiscovery has no service info.");
                return null;
            }
            return info.metaData;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.w(TAG, "Application info not found.");
            return null;
        }
    }
}
