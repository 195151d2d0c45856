package vpn.internal;

import app.common.ValuePair;

import kotlin.collections.ArraysKt;

import java.util.List;

public abstract class PrivateNetworkRanges {
    // Private, link-local and multicast ranges as (address, prefix length) pairs.
    public static final List privateRanges = ArraysKt.asList(new ValuePair[]{new ValuePair("10.0.0.0", 8), new ValuePair("172.16.0.0", 12), new ValuePair("192.168.0.0", 16), new ValuePair("169.254.0.0", 16), new ValuePair("224.0.0.0", 4), new ValuePair("fe80::", 10), new ValuePair("ff00::", 8)});
}
