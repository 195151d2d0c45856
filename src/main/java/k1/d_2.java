/*
 * Creates transport backends by name and caches them. a() returns a cached backend when one
 * exists. Otherwise it asks field a for a CctBackendFactory, builds the backend from the
 * environment's context and two p values, and stores it before returning.
 */
package k1;

import android.content.Context;

import androidx.lifecycle.t0_2;

import com.google.android.datatransport.cct.CctBackendFactory;

import java.util.HashMap;

import vpn.internal.p;

public final class d_2 {
    public final a2.e a;
    public final t0_2 b;
    public final HashMap c = new HashMap();

    public d_2(Context context, t0_2 environment) {
        this.a = new a2.e(context);
        this.b = environment;
    }

    /**
     * Synchronized so that concurrent callers for one name get the same cached backend. A name
     * with no factory returns null and is not cached, so the lookup repeats on the next call.
     */
    public final synchronized e a(String transportName) {
        if (c.containsKey(transportName)) {
            return (e) c.get(transportName);
        }
        CctBackendFactory factory = a.z(transportName);
        if (factory == null) {
            return null;
        }
        t0_2 environment = this.b;
        Context context = (Context) environment.d;
        // The environment's d field must hold a Context and its e_2 and f fields must be p
        // instances, or these casts throw ClassCastException.
        b creationContext = new b(context, (p) environment.e_2, (p) environment.f, transportName);
        e transportBackend = factory.create(creationContext);
        c.put(transportName, transportBackend);
        return transportBackend;
    }
}
