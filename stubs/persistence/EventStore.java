// Stand-in: datatransport's SQLiteEventStore (the parts the callers use) under the name the callers use.
package persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import builders.EventRecordBuilder;

import encoding.PayloadEncoding;

import events.Payload;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import metrics.DropReason;

import priorities.PriorityCodes;

import queue.QueuedTaskRunner;

import sync.GuardedWork;

import transport.EventContext;

import vpn.internal.p;

public class EventStore implements QueuedTaskRunner, MetricsCounter {
    private static final PayloadEncoding DEFAULT_ENCODING = new PayloadEncoding("proto");

    public final StoreConfig config;
    /** The wall clock. */
    public final p clock;
    private final SQLiteOpenHelper helper;

    /** The helper opens the database that holds the datatransport schema. */
    public EventStore(SQLiteOpenHelper helper, p clock, StoreConfig config) {
        this.helper = helper;
        this.clock = clock;
        this.config = config;
    }

    /**
     * datatransport's store retries opening a locked database until a timeout and then throws
     * SynchronizationException; this stub opens it once.
     */
    public SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    public SQLiteDatabase database() {
        return getDatabase();
    }

    /** Runs the function on the database inside one transaction and returns its result. */
    public Object inTransaction(StoreFunction function) {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            Object result = function.apply(database);
            database.setTransactionSuccessful();
            return result;
        } finally {
            database.endTransaction();
        }
    }

    /** runCriticalSection: the work runs inside an exclusive transaction on the store's database. */
    @Override
    public Object execute(GuardedWork work) {
        SQLiteDatabase database = getDatabase();
        // datatransport's runCriticalSection retries beginTransaction until its timeout and then
        // throws SynchronizationException; this stub tries once.
        database.beginTransaction();
        try {
            Object result = work.perform();
            database.setTransactionSuccessful();
            return result;
        } finally {
            database.endTransaction();
        }
    }

    /** Applies the function to the cursor and always closes the cursor. */
    public static Object tryWithCursor(Cursor cursor, eventstore.StoreFunction function) {
        try {
            return function.apply(cursor);
        } finally {
            cursor.close();
        }
    }

    /** "(1,2,3)": the ids of the stored events, for an SQL IN clause. */
    public static String toIdList(Iterable events) {
        StringBuilder builder = new StringBuilder("(");
        Iterator iterator = events.iterator();
        while (iterator.hasNext()) {
            builder.append(((StoredEvent) iterator.next()).id);
            if (iterator.hasNext()) {
                builder.append(',');
            }
        }
        builder.append(')');
        return builder.toString();
    }

    /** Up to limit stored events of this context, without their metadata. */
    public ArrayList<StoredEvent> loadEvents(SQLiteDatabase database, EventContext context, int limit) {
        ArrayList<StoredEvent> events = new ArrayList<>();
        Long contextId = contextId(database, context);
        if (contextId == null) {
            return events;
        }
        Cursor cursor = database.query("events",
                new String[]{"_id", "transport_name", "timestamp_ms", "uptime_ms", "payload_encoding", "payload", "code", "inline"},
                "context_id = ?", new String[]{contextId.toString()}, null, null, null, String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String transportName = cursor.getString(1);
                if (transportName == null) {
                    throw new NullPointerException("Null transportName");
                }
                String encodingName = cursor.getString(4);
                PayloadEncoding encoding = encodingName == null ? DEFAULT_ENCODING : new PayloadEncoding(encodingName);
                byte[] bytes = cursor.getInt(7) != 0 ? cursor.getBlob(5) : readChunks(id);
                EventRecordBuilder builder = new EventRecordBuilder();
                builder.metadata = new HashMap<>();
                builder.transportName = transportName;
                builder.timestampMs = cursor.getLong(2);
                builder.uptimeMs = cursor.getLong(3);
                builder.payload = new Payload(encoding, bytes);
                if (!cursor.isNull(6)) {
                    builder.code = cursor.getInt(6);
                }
                events.add(new StoredEvent(id, context, builder.build()));
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    /** recordLogEventDropped: adds count to the drop counter of this log source and reason. */
    @Override
    public void recordDropped(long count, DropReason reason, String logSource) {
        // The reason's number is its position in LogEventDropped.Reason.
        String reasonCode = Integer.toString(reason.ordinal());
        inTransaction(input -> {
            SQLiteDatabase database = (SQLiteDatabase) input;
            String[] args = {logSource, reasonCode};
            Cursor cursor = database.rawQuery("SELECT 1 FROM log_event_dropped WHERE log_source = ? AND reason = ?", args);
            boolean exists;
            try {
                exists = cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
            if (!exists) {
                ContentValues values = new ContentValues();
                values.put("log_source", logSource);
                values.put("reason", reason.ordinal());
                values.put("events_dropped_count", count);
                database.insert("log_event_dropped", null, values);
            } else {
                database.execSQL("UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + " + count
                        + " WHERE log_source = ? AND reason = ?", args);
            }
            return null;
        });
    }

    // The transport_contexts row of this context: same backend, priority and extras.
    private static Long contextId(SQLiteDatabase database, EventContext context) {
        ArrayList<String> args = new ArrayList<>();
        args.add(context.backendName);
        args.add(String.valueOf(PriorityCodes.toCode(context.priority)));
        StringBuilder selection = new StringBuilder("backend_name = ? and priority = ?");
        if (context.extras != null) {
            selection.append(" and extras = ?");
            args.add(Base64.encodeToString(context.extras, 0));
        } else {
            selection.append(" and extras is null");
        }
        Cursor cursor = database.query("transport_contexts", new String[]{"_id"}, selection.toString(), args.toArray(new String[0]), null, null, null);
        try {
            return cursor.moveToNext() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    // A payload too big for its events row is kept in event_payloads chunks, in sequence_num order.
    private byte[] readChunks(long eventId) {
        Cursor cursor = getDatabase().query("event_payloads", new String[]{"bytes"}, "event_id = ?",
                new String[]{String.valueOf(eventId)}, null, null, "sequence_num");
        try {
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            while (cursor.moveToNext()) {
                byte[] chunk = cursor.getBlob(0);
                joined.write(chunk, 0, chunk.length);
            }
            return joined.toByteArray();
        } finally {
            cursor.close();
        }
    }
}
