// Stand-in: datatransport's EventStoreConfig (its storage and blob limits) under an invented name.
package eventstore;

public final class StoreLimits {
    /** 10 MiB of database, 80 KiB of payload per events row. */
    public static final StoreLimits DEFAULTS = new StoreLimits(10L * 1024 * 1024, 80 * 1024);

    public final long maxStorageBytes;
    public final int maxBlobBytes;

    public StoreLimits(long maxStorageBytes, int maxBlobBytes) {
        this.maxStorageBytes = maxStorageBytes;
        this.maxBlobBytes = maxBlobBytes;
    }
}
