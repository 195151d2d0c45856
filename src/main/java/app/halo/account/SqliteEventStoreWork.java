/*
 * Performs the work steps of an SQLite-backed event store and of account activation, chosen by
 * which interface method runs and, for apply, by caseId. call stores an event by running a second
 * instance with caseId 3 through the store's execute, then schedules the destination. apply either
 * inserts an event with its context, payload chunks and metadata, reads events back into
 * StoredEvent objects, or builds a MetricsSnapshot from drop counts, global state and page usage.
 * onResult hands a session and deployment to the UI thread, and onValue encrypts the activation
 * into the activation store's preferences before saving the session. The three untyped fields are
 * cast differently per method, so an instance works only in the role its constructor arguments
 * fit.
 */
package app.halo.account;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import com.lightningflow.halo.HaloAccountActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONObject;

import app.halo.session.AccountEntitlement;
import app.halo.session.Activation;
import app.halo.session.ActivationStore;
import account.OwnerHashes;
import app.halo.session.Session;
import app.halo.session.SessionStore;
import app.halo.ApiClient;
import builders.LoggedEventBuilder;
import app.common.VoidResult;
import clock.Deployment;
import encoding.EventPriority;
import encoding.PayloadEncoding;
import events.Destination;
import events.LoggedEvent;
import events.Payload;
import eventstore.EventStore;
import eventstore.StoreFunction;
import eventstore.StoreLimits;
import eventstore.StoredEvent;
import functions.Callback;
import functions.ProbeFunction;
import guard.GuardedTask;
import runtime.Checks;
import logging.LogUtil;
import metrics.DropReason;
import metrics.DroppedEventRecord;
import metrics.EventDropGroup;
import metrics.GlobalLogState;
import metrics.GlobalMetrics;
import metrics.MetricsSnapshot;
import metrics.StorageMetrics;
import priorities.PriorityCodes;
import scheduling.EventScheduler;
import text.BlankChecker;
import text.TextCharsets;

public final class SqliteEventStoreWork implements Callback, ProbeFunction, GuardedTask, StoreFunction {
    /**
     * Selects the branch taken in apply; no other method reads it.
     */
    public final int caseId;
    /**
     * owner, input and extra have no fixed type, and each method casts them to what it needs:
     * owner is an EventScheduler in call, an EventStore in apply and a HaloAccountActivity in
     * onResult and onValue.
     */
    public final Object owner;
    public final Object input;
    public final Object extra;

    public SqliteEventStoreWork(Object owner, Object input, Object extra, int caseId) {
        this.caseId = caseId;
        this.owner = owner;
        this.input = input;
        this.extra = extra;
    }

    @Override
    public Object call() {
        EventScheduler eventOwner = (EventScheduler) this.owner;
        Destination eventInput = (Destination) this.input;
        LoggedEvent eventExtra = (LoggedEvent) this.extra;
        EventStore store = (EventStore) eventOwner.store;
        store.getClass();
        EventPriority priority = eventInput.priority;
        String name = eventExtra.transportName;
        String destination = eventInput.backendName;
        String tag = "TRuntime.".concat("SQLiteEventStore");
        // The message is built only when debug logging is enabled for this tag.
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, "Storing event with priority=" + priority + ", name=" + name + " for destination " + destination);
        }
        ((Long) store.execute(new SqliteEventStoreWork(store, eventExtra, eventInput, 3))).getClass();
        // The destination is scheduled after the store call returns, even when that call returned
        // -1 because the store was full.
        eventOwner.dispatcher.schedule(eventInput, 1, false);
        return null;
    }

    // caseId 3 stores one event, 4 reads stored events into a list, anything else builds the metrics snapshot.
    @Override
    public Object apply(Object o) {
        // CACHE_FULL serves two cases: a full store in case 3 and reason code 2 in the default
        // branch.
        DropReason fallbackReason = DropReason.CACHE_FULL;
        Object extra = this.extra;
        Object input = this.input;
        EventStore store = (EventStore) this.owner;
        switch (this.caseId) {
            case 3: {
                LoggedEvent event = (LoggedEvent) input;
                Payload payload = event.payload;
                String transportName = event.transportName;
                Destination transportContext = (Destination) extra;
                SQLiteDatabase database = (SQLiteDatabase) o;
                Integer zero = 0;

                // Used size is page count times page size; for example, 2,000 pages of 4,096 bytes
                // give 8,192,000 bytes. It is measured before this event is written, so the insert
                // itself can still take the store past the limit.
                long usedBytes = store.getDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong() * store.getDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong();
                StoreLimits limits = store.limits;
                Long result;
                // At or over maxStorageBytes nothing is written: one drop is recorded for this
                // transport as CACHE_FULL, and -1 is returned in place of a row id.
                if (usedBytes >= limits.maxStorageBytes) {
                    store.dropEvents(1L, fallbackReason, transportName);
                    result = -1L;
                } else {
                    // Reuses the transport_contexts row for this destination when one exists.
                    // Otherwise a row is inserted with next_request_ms 0, and extras are added as
                    // Base64 only when they are non-null.
                    Long findContext = EventStore.findContext(database, transportContext);
                    long contextId;
                    if (findContext != null) {
                        contextId = findContext;
                    } else {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("backend_name", transportContext.backendName);
                        contentValues.put("priority", Integer.valueOf(PriorityCodes.toCode(transportContext.priority)));
                        contentValues.put("next_request_ms", zero);
                        byte[] extras = transportContext.extras;
                        if (extras != null) {
                            contentValues.put("extras", Base64.encodeToString(extras, Base64.DEFAULT));
                        }
                        contextId = database.insert("transport_contexts", null, contentValues);
                    }
                    int maxBlobBytes = limits.maxBlobBytes;
                    byte[] payloadBytes = payload.bytes;
                    // Payloads up to maxBlobBytes are kept in the events row itself. Larger ones
                    // leave an empty payload there and are split into event_payloads rows.
                    boolean inline = payloadBytes.length <= maxBlobBytes;
                    ContentValues eventValues = new ContentValues();
                    eventValues.put("context_id", Long.valueOf(contextId));
                    eventValues.put("transport_name", transportName);
                    eventValues.put("timestamp_ms", Long.valueOf(event.timestampMs));
                    eventValues.put("uptime_ms", Long.valueOf(event.uptimeMs));
                    eventValues.put("payload_encoding", payload.encoding.name);
                    eventValues.put("code", event.code);
                    eventValues.put("num_attempts", zero);
                    eventValues.put("inline", Boolean.valueOf(inline));
                    eventValues.put("payload", inline ? payloadBytes : new byte[0]);
                    long insert = database.insert("events", null, eventValues);
                    if (!inline) {
                        // Chunks are numbered from 1. For example, 2,500 bytes with maxBlobBytes
                        // 1,000 give ceil(2.5) = 3 chunks covering [0,1000), [1000,2000) and
                        // [2000,2500); Math.min trims the last chunk.
                        int chunkCount = (int) Math.ceil((double) payloadBytes.length / maxBlobBytes);
                        for (int chunk = 1; chunk <= chunkCount; chunk++) {
                            byte[] chunkBytes = Arrays.copyOfRange(payloadBytes, (chunk - 1) * maxBlobBytes, Math.min(chunk * maxBlobBytes, payloadBytes.length));
                            ContentValues chunkValues = new ContentValues();
                            chunkValues.put("event_id", Long.valueOf(insert));
                            chunkValues.put("sequence_num", Integer.valueOf(chunk));
                            chunkValues.put("bytes", chunkBytes);
                            database.insert("event_payloads", null, chunkValues);
                        }
                    }
                    // Each metadata entry becomes its own event_metadata row keyed by the new
                    // event id, with key and value cast to String.
                    for (Map.Entry entry : (Iterable<Map.Entry>) Collections.unmodifiableMap(event.metadata).entrySet()) {
                        ContentValues metadataValues = new ContentValues();
                        metadataValues.put("event_id", Long.valueOf(insert));
                        metadataValues.put("name", (String) entry.getKey());
                        metadataValues.put("value", (String) entry.getValue());
                        database.insert("event_metadata", null, metadataValues);
                    }
                    result = insert;
                }
                return result;
            }
            // Reads cursor column 0 as the event id, 1 as the transport name, 2 as the timestamp,
            // 3 as the uptime, 4 as the encoding name, 5 as the inline payload, 6 as the code and
            // 7 as the inline flag. Each row is appended to the caller's list, and the method
            // returns null.
            case 4: {
                ArrayList events = (ArrayList) input;
                Destination destination = (Destination) extra;
                Cursor cursor = (Cursor) o;
                while (cursor.moveToNext()) {
                    long eventId = cursor.getLong(0);
                    int inline = cursor.getInt(7) != 0 ? 1 : 0;
                    LoggedEventBuilder builder = new LoggedEventBuilder();
                    builder.metadata = new HashMap();
                    String string = cursor.getString(1);
                    // A null transport name aborts the whole read with a NullPointerException;
                    // rows already added stay in the list.
                    if (string == null) {
                        throw new NullPointerException("Null transportName");
                    }
                    builder.transportName = string;
                    builder.timestampMs = Long.valueOf(cursor.getLong(2));
                    builder.uptimeMs = Long.valueOf(cursor.getLong(3));
                    if (inline != 0) {
                        String encodingName = cursor.getString(4);

                        PayloadEncoding encoding;
                        // A null encoding name falls back to EventStore.DEFAULT_ENCODING, in both
                        // the inline and the chunked path.
                        if (encodingName == null) {
                            encoding = EventStore.DEFAULT_ENCODING;
                        } else {
                            encoding = new PayloadEncoding(encodingName);
                        }
                        builder.payload = new Payload(encoding, cursor.getBlob(5));
                    } else {
                        String encodingName = cursor.getString(4);

                        PayloadEncoding encoding;
                        if (encodingName == null) {
                            encoding = EventStore.DEFAULT_ENCODING;
                        } else {
                            encoding = new PayloadEncoding(encodingName);
                        }
                        // Chunks are read ordered by sequence_num, so they join in the order case
                        // 3 wrote them; for example, chunks of 1,000, 1,000 and 500 bytes give a
                        // 2,500-byte payload. The query cursor is closed in finally even if
                        // copying fails.
                        Cursor query = store.getDatabase().query("event_payloads", new String[]{"bytes"}, "event_id = ?", new String[]{String.valueOf(eventId)}, null, null, "sequence_num");
                        try {
                            ArrayList chunks = new ArrayList();
                            int totalLength = 0;
                            while (query.moveToNext()) {
                                byte[] blob = query.getBlob(0);
                                chunks.add(blob);
                                totalLength += blob.length;
                            }
                            byte[] joined = new byte[totalLength];
                            int offset = 0;
                            for (int index = 0; index < chunks.size(); index++) {
                                byte[] chunk = (byte[]) chunks.get(index);
                                System.arraycopy(chunk, 0, joined, offset, chunk.length);
                                offset += chunk.length;
                            }
                            builder.payload = new Payload(encoding, joined);
                        } finally {
                            query.close();
                        }
                    }
                    // code is set only when the column is not NULL, so a missing code stays unset
                    // on the builder.
                    if (!cursor.isNull(6)) {
                        builder.code = Integer.valueOf(cursor.getInt(6));
                    }
                    LoggedEvent build = builder.build();
                    StoredEvent storedEvent = new StoredEvent(eventId, destination, build);
                    events.add(storedEvent);
                }
                return null;
            }
            // Turns a cursor of (log source, reason code, count) rows into drop groups, then adds
            // the global upload state, storage use and the session label.
            default: {
                // dropsBySource is the caller's map and is filled in place, so any lists already
                // in it are grouped as well.
                Map<String, List<DroppedEventRecord>> dropsBySource = (HashMap<String, List<DroppedEventRecord>>) input;
                androidx.emoji2.text.w_2 metricsBuilder = (androidx.emoji2.text.w_2) extra;
                ArrayList<EventDropGroup> droppedGroups = (ArrayList<EventDropGroup>) metricsBuilder.d;
                Cursor cursor = (Cursor) o;
                store.getClass();
                while (cursor.moveToNext()) {
                    String logSource = cursor.getString(0);
                    int reasonCode = cursor.getInt(1);
                    DropReason reason = DropReason.REASON_UNKNOWN;
                    // Codes 0 to 6 map to fixed reasons, with 2 meaning CACHE_FULL. Any other code
                    // is logged as a warning and counted as REASON_UNKNOWN.
                    if (reasonCode != 0) {
                        if (reasonCode == 1) {
                            reason = DropReason.MESSAGE_TOO_OLD;
                        } else if (reasonCode == 2) {
                            reason = fallbackReason;
                        } else if (reasonCode == 3) {
                            reason = DropReason.PAYLOAD_TOO_BIG;
                        } else if (reasonCode == 4) {
                            reason = DropReason.MAX_RETRIES_REACHED;
                        } else if (reasonCode == 5) {
                            reason = DropReason.INVALID_PAYLOD;
                        } else if (reasonCode == 6) {
                            reason = DropReason.SERVER_ERROR;
                        } else {
                            LogUtil.warn("SQLiteEventStore", "%d is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN", Integer.valueOf(reasonCode));
                        }
                    }
                    long count = cursor.getLong(2);
                    // Rows with the same log source append to one list; for example, two rows for
                    // source A with reasons 1 and 2 give one group holding both records.
                    if (!dropsBySource.containsKey(logSource)) {
                        dropsBySource.put(logSource, new ArrayList());
                    }
                    ((List) dropsBySource.get(logSource)).add(new DroppedEventRecord(count, reason));
                }
                for (Iterator<Map.Entry<String, List<DroppedEventRecord>>> entries = dropsBySource.entrySet().iterator(); entries.hasNext(); ) {
                    Map.Entry<String, List<DroppedEventRecord>> next = entries.next();
                    int defaultCount = EventDropGroup.DEFAULT_COUNT;
                    new ArrayList<>();
                    String key = (String) next.getKey();
                    // Each source becomes one EventDropGroup that wraps an unmodifiable view of
                    // its list.
                    droppedGroups.add(new EventDropGroup(key, Collections.unmodifiableList(next.getValue())));
                }
                long now = store.clock.getTime();
                SQLiteDatabase db = store.getDatabase();
                // The read of last_metrics_upload_ms runs in its own transaction, using only the
                // first row. The resulting state pairs that value with the current clock time
                // taken above.
                db.beginTransaction();
                GlobalLogState globalState;
                try {
                    Cursor stateCursor = db.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1", new String[0]);
                    try {
                        stateCursor.moveToNext();
                        long lastUpload = stateCursor.getLong(0);
                        globalState = new GlobalLogState(lastUpload, now);
                    } finally {
                        stateCursor.close();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                metricsBuilder.c = globalState;
                // Storage use is computed from the same page_count times page_size product as in
                // case 3. It is reported against the maximum from StoreLimits.DEFAULTS, not
                // against this store's limits.
                long usedBytes = store.getDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong() * store.getDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong();
                long maxBytes = StoreLimits.DEFAULTS.maxStorageBytes;
                StorageMetrics storageMetrics = new StorageMetrics(usedBytes, maxBytes);
                metricsBuilder.e = new GlobalMetrics(storageMetrics);
                metricsBuilder.f = (String) store.sessionLabel.get();
                // The snapshot is assembled from the values set just above on the object passed in
                // as extra.
                return new MetricsSnapshot((GlobalLogState) metricsBuilder.c, Collections.unmodifiableList(droppedGroups), (GlobalMetrics) metricsBuilder.e, (String) metricsBuilder.f);
            }
        }
    }

    @Override
    public Object onResult(Object session, Object deployment) {
        HaloAccountActivity activity = (HaloAccountActivity) this.owner;
        kotlin.jvm.internal.Ref.ObjectRef ref = (kotlin.jvm.internal.Ref.ObjectRef) this.input;
        ApiClient client = (ApiClient) this.extra;
        Session sessionValue = (Session) session;
        Deployment deploymentValue = (Deployment) deployment;
        activity.runOnUiThread(new AccountUpdateTask(activity, sessionValue, deploymentValue, ref, client));
        return VoidResult.INSTANCE;
    }

    @Override
    public Object onValue(Object obj) {
        try {
            HaloAccountActivity activity = (HaloAccountActivity) this.owner;
            Activation activation = (Activation) this.input;
            Session session = (Session) this.extra;
            Session sessionValue = (Session) obj;
            ActivationStore activationStore = activity.activationStore;
            // activationStore must be initialized before this runs; otherwise the call fails here
            // and nothing is written.
            if (activationStore == null) {
                Checks.throwUninitialized("activationStore");
                throw null;
            }
            // The hash is computed from the session held in extra and is stored beside the
            // ciphertext.
            String ownerHash = OwnerHashes.ownerSubjectSha256(session);
            // Holding the store's lock keeps the IV and ciphertext of one write from mixing with
            // those of another write through the same store object.
            synchronized (activationStore) {
                String activationId = activation.activationId;
                BlankChecker idChecker = ActivationStore.ID_PATTERN;
                // Both ids must match ID_PATTERN before anything is built. A mismatch throws
                // halo_activation_id_invalid or halo_device_id_invalid.
                if (!idChecker.matches(activationId)) {
                    throw new IllegalArgumentException("halo_activation_id_invalid");
                }
                if (!idChecker.matches(activation.deviceId)) {
                    throw new IllegalArgumentException("halo_device_id_invalid");
                }
                JSONObject object = new JSONObject()
                        .put("activation_id", activation.activationId)
                        .put("tenant_id", activation.tenantId)
                        .put("device_id", activation.deviceId)
                        .put("product_id", activation.productId)
                        .put("activated_at", activation.activatedAt.toString());
                AccountEntitlement entitlement = activation.entitlement;
                // account_entitlement is added only when the activation has an entitlement.
                if (entitlement != null) {
                    object.put("account_entitlement", new JSONObject()
                            .put("entitlement_id", entitlement.entitlementId)
                            .put("deployment_id", entitlement.deploymentId)
                            .put("account_sha256", entitlement.accountSha256)
                            .put("source", entitlement.source)
                            .put("environment", entitlement.environment));
                }
                String json = object.toString();
                byte[] bytes = json.getBytes(TextCharsets.UTF_8);
                // Mode 1 is Cipher.ENCRYPT_MODE. Given no parameters, GCM generates a fresh IV,
                // which is read back with getIV and stored beside the ciphertext because
                // decryption needs it.
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(1, activationStore.getKey());
                byte[] cipherText = cipher.doFinal(bytes);
                // The IV and the ciphertext are both encoded as URL-safe Base64 without padding.
                java.util.Base64.Encoder encoder = java.util.Base64.getUrlEncoder().withoutPadding();

                // commit writes synchronously and returns false on failure, which becomes
                // halo_activation_persistence_failed. The session is saved only after this
                // succeeds.
                if (!activationStore.prefs.edit()
                        .putString("iv", encoder.encodeToString(cipher.getIV()))
                        .putString("ciphertext", encoder.encodeToString(cipherText))
                        .putString("owner_subject_sha256", ownerHash)
                        .commit()) {
                    throw new IllegalStateException("halo_activation_persistence_failed");
                }
                // Zeroes the UTF-8 plaintext buffer after it has been encrypted and stored.
                Arrays.fill(bytes, 0, bytes.length, (byte) 0);
            }
            // sessionStore must also be initialized; the session saved is the one held in extra.
            SessionStore sessionStore = activity.sessionStore;
            if (sessionStore == null) {
                Checks.throwUninitialized("sessionStore");
                throw null;
            }
            sessionStore.save(session);
            return VoidResult.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
