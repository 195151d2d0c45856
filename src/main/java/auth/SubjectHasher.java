/*
 * Holds one constant set of entitlement source names built through SetFactory.setOf; the private
 * constructor keeps the class from being instantiated, so callers only read the set.
 */
package auth;

import collections.SetFactory;

import java.util.Set;

/**
 * Entitlement sources other than Google Play (google_play) and the UAT overlay: subscriptions
 * bought in the other stores the app names (App Store, Microsoft Store). They give access on
 * Android only with the "sdpn_vpn" feature (EntitlementUtils.isAccessActive).
 */
public final class SubjectHasher {
    public static final Set<String> ENTITLEMENT_SOURCES = SetFactory.setOf(new String[] {"app_store", "microsoft_store"});

    private SubjectHasher() {
    }
}
