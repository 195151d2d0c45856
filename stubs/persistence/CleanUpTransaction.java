// Stand-in: the clean-up transaction of datatransport's SQLiteEventStore.cleanUp under the name the callers use.
package persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import metrics.DropReason;

public final class CleanUpTransaction implements StoreFunction {
    private final EventStore store;
    private final long cutoffMillis;

    public CleanUpTransaction(EventStore store, long cutoffMillis) {
        this.store = store;
        this.cutoffMillis = cutoffMillis;
    }

    /** Counts the events older than the cutoff per transport as dropped (too old), then deletes them. */
    @Override
    public Object apply(Object input) {
        SQLiteDatabase database = (SQLiteDatabase) input;
        String[] args = {String.valueOf(cutoffMillis)};
        Cursor cursor = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", args);
        try {
            while (cursor.moveToNext()) {
                store.recordDropped(cursor.getInt(0), DropReason.MESSAGE_TOO_OLD, cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return database.delete("events", "timestamp_ms < ?", args);
    }
}
