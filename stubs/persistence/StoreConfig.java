// Stand-in: datatransport's EventStoreConfig (load batch size, clean-up age) under the name the callers use.
package persistence;

public final class StoreConfig {
    public final int batchSize;
    public final long cleanUpAgeMillis;

    public StoreConfig(int batchSize, long cleanUpAgeMillis) {
        this.batchSize = batchSize;
        this.cleanUpAgeMillis = cleanUpAgeMillis;
    }
}
