// Stand-in: datatransport's SQLiteEventStore (the parts its R8-merged lambdas use) under an invented name.
package eventstore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import encoding.PayloadEncoding;

import events.Destination;

import java.util.ArrayList;
import java.util.function.Supplier;

import metrics.DropReason;

import priorities.PriorityCodes;

public final class EventStore {
    public static final PayloadEncoding DEFAULT_ENCODING = new PayloadEncoding("proto");

    public final SQLiteOpenHelper helper;
    public final Clock clock;
    public final StoreLimits limits;
    /** The app's package name, reported with the client metrics. */
    public final Supplier<String> sessionLabel;

    public interface Clock {
        long getTime();
    }

    public EventStore(SQLiteOpenHelper helper, Clock clock, StoreLimits limits, Supplier<String> sessionLabel) {
        this.helper = helper;
        this.clock = clock;
        this.limits = limits;
        this.sessionLabel = sessionLabel;
    }

    public SQLiteDatabase getDatabase() {
        // Opens the database once, with no retry; SQLiteEventStore instead retries while SQLite
        // reports the database locked, up to a configured timeout, and then throws a
        // SynchronizationException.
        return helper.getWritableDatabase();
    }

    /** Runs the function on the database inside one transaction. */
    public Object execute(StoreFunction function) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            Object result = function.apply(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /** Adds count to the dropped-events counter of (logSource, reason). */
    public void dropEvents(long count, DropReason reason, String logSource) {
        execute(input -> {
            SQLiteDatabase db = (SQLiteDatabase) input;
            String[] key = {logSource, Integer.toString(reason.ordinal())};
            boolean exists;
            try (Cursor cursor = db.rawQuery("SELECT 1 FROM log_event_dropped WHERE log_source = ? AND reason = ?", key)) {
                exists = cursor.getCount() > 0;
            }
            if (exists) {
                db.execSQL("UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + " + count
                        + " WHERE log_source = ? AND reason = ?", key);
            } else {
                db.execSQL("INSERT INTO log_event_dropped(log_source, reason, events_dropped_count) VALUES (?, ?, ?)",
                        new Object[]{logSource, reason.ordinal(), count});
            }
            return null;
        });
    }

    /** The transport_contexts row id of the destination, or null when it has none. */
    public static Long findContext(SQLiteDatabase db, Destination destination) {
        ArrayList<String> args = new ArrayList<>();
        args.add(destination.backendName);
        args.add(String.valueOf(PriorityCodes.toCode(destination.priority)));
        StringBuilder selection = new StringBuilder("backend_name = ? and priority = ?");
        if (destination.extras == null) {
            selection.append(" and extras is null");
        } else {
            selection.append(" and extras = ?");
            args.add(Base64.encodeToString(destination.extras, 0));
        }
        try (Cursor cursor = db.query("transport_contexts", new String[]{"_id"}, selection.toString(),
                args.toArray(new String[0]), null, null, null)) {
            return cursor.moveToNext() ? Long.valueOf(cursor.getLong(0)) : null;
        }
    }
}
