/*
 * Task object that implements four callback interfaces and gives first, second and kind a
 * different meaning at each entry point. invoke either deletes events by id or records dropped
 * events per key. apply builds an upload batch from SQLite, fills it from other priorities and
 * attaches each event's metadata. check watches the VPN tunnel for a socket's own outgoing TCP
 * SYN. accept either forwards an error to a callback through an executor or passes the current
 * session to the account flow together with a save callback. Each method relies on the constructor
 * having been given the object types that method casts to.
 */
package app.callback;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.OsConstants;

import androidx.lifecycle.t0_2;

import app.halo.session.AccountSession;
import app.halo.session.AccountFlow;
import app.halo.session.Session;
import app.halo.session.SessionStore;

import app.emoji.HaloUtils;
import app.halo.account.VpnCallbackAdapter;

import builders.EventRecordBuilder;

import com.lightningflow.halo.HaloAccountActivity;
import com.lightningflow.halo.vpn.HaloVpnService;

import kotlin.Unit;

import credentials.ResultCallback;

import app.credentials.CredentialCancelError;

import functions.Action;
import functions.Callback;
import functions.ProbeFunction;

import guard.CriticalSection;

import metrics.DropReason;

import persistence.EventStore;
import persistence.Metadata;
import persistence.StoreConfig;
import persistence.StoreFunction;
import persistence.StoredEvent;

import encoding.EventPriority;

import runtime.Checks;
import runtime.Holder;

import transport.EventContext;
import transport.EventRecord;

import upload.EventUploader;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public final class SessionTask implements ProbeFunction, Callback, CriticalSection, StoreFunction {
    public final int kind;
    public final Object first;
    public final Object second;

    public SessionTask(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 3:
                {
                    EventUploader uploader = (EventUploader) first;
                    Iterable ids = (Iterable) second;
                    EventStore store = uploader.eventStore;
                    store.getClass();
                    // An empty iterable issues no statement at all.
                    if (ids.iterator().hasNext()) {
                        // The ids are put into the SQL text through toIdList and are not bound as
                        // parameters.
                        String s = "DELETE FROM events WHERE _id in " + EventStore.toIdList(ids);
                        store.getDatabase().compileStatement(s).execute();
                    }
                    return null;
                }
            default:
                {
                    EventUploader uploader = (EventUploader) first;
                    HashMap hashMap = (HashMap) second;
                    for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
                        // Each entry's Integer value is widened to long and passed, with its
                        // String key, to recordDropped under INVALID_PAYLOD.
                        long id = ((Integer) entry.getValue()).intValue();
                        String key = (String) entry.getKey();
                        ((EventStore) uploader.metricsCounter).recordDropped(id, DropReason.INVALID_PAYLOD, key);
                    }
                    return null;
                }
        }
    }

    @Override
    public Object apply(Object o) {
        EventStore store = (EventStore) first;
        EventContext context = (EventContext) second;
        SQLiteDatabase database = (SQLiteDatabase) o;
        StoreConfig config = store.config;
        ArrayList list = store.loadEvents(database, context, config.batchSize);
        // The priority that was already loaded is skipped so its events are not fetched twice.
        for (EventPriority priority : EventPriority.values()) {
            if (priority == context.priority) {
                continue;
            }
            // Example: with batchSize 50 and 30 events loaded, the next priority may add up to 20;
            // once the list holds 50 the loop stops.
            int n = config.batchSize - list.size();
            if (n <= 0) {
                break;
            }
            // The top-up context copies the backend name and extras from the original context and
            // changes only the priority.
            t0_2 contextBuilder = EventContext.builder();
            contextBuilder.y(context.backendName);
            if (priority == null) {
                throw new NullPointerException("Null priority");
            }
            contextBuilder.f = priority;
            contextBuilder.e_2 = context.extras;
            list.addAll(store.loadEvents(database, contextBuilder.a(), n));
        }
        HashMap map = new HashMap();
        // One IN clause covers every collected id, for example ids 4, 7 and 9 give "event_id IN
        // (4,7,9)"; an empty list gives "event_id IN ()".
        StringBuilder builder = new StringBuilder("event_id IN (");
        for (int i = 0; i < list.size(); i++) {
            builder.append(((StoredEvent) list.get(i)).id);
            if (i < list.size() - 1) {
                builder.append(',');
            }
        }
        String str = builder.append(')').toString();
        Cursor cursor = database.query("event_metadata", new String[]{"event_id", "name", "value"}, str, null, null, null, null);
        // The finally block closes the cursor even if reading a row throws.
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // Metadata is grouped per event id under boxed Long keys, which match the boxed
                // lookups in the loop below.
                Set set = (Set) map.get(id);
                if (set == null) {
                    set = new HashSet();
                    map.put(id, set);
                }
                set.add(new Metadata(cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        // Each event that has metadata is replaced in place with a rebuilt copy through the
        // ListIterator, which keeps list order and ids; events without metadata stay as they were
        // loaded.
        ListIterator iterator = list.listIterator();
        while (iterator.hasNext()) {
            StoredEvent stored = (StoredEvent) iterator.next();
            long eventId = stored.id;
            if (!map.containsKey(eventId)) {
                continue;
            }
            EventRecordBuilder recordBuilder = stored.event.toBuilder();
            for (Metadata metadata : (Set<Metadata>) map.get(eventId)) {
                recordBuilder.addMetadata(metadata.name, metadata.value);
            }
            EventContext eventContext = stored.context;
            EventRecord record = recordBuilder.build();
            iterator.set(new StoredEvent(eventId, eventContext, record));
        }
        return list;
    }

    @Override
    public Object check(Object o, Object o1) {
        try {
            HaloVpnService service = (HaloVpnService) first;
            InetSocketAddress inetSocketAddress = (InetSocketAddress) second;
            Socket socket = (Socket) o;
            Action connectDone = (Action) o1;
            Checks.checkNotNullParameter(socket, "socket");
            Checks.checkNotNullParameter(connectDone, "connectDone");
            int localPort = socket.getLocalPort();
            boolean synSeen = false;
            // Socket.getLocalPort returns -1 for an unbound socket, so no source port could be
            // matched.
            if (localPort > 0) {
                FileInputStream tunIn = service.tunIn;
                if (tunIn != null) {
                    // 65536 bytes is enough for the largest IP packet a single read can return.
                    byte[] buffer = new byte[65536];
                    long deadline = SystemClock.elapsedRealtime() + 1600;
                    // Watch the tunnel for this socket's own outgoing SYN until connect is done or time runs out
                    while (true) {
                        boolean done = ((Boolean) connectDone.invoke()).booleanValue();
                        if (done || SystemClock.elapsedRealtime() >= deadline) {
                            synSeen = false;
                            break;
                        }
                        int readCount;
                        try {
                            // Every packet read here is taken off the tunnel stream whether or not
                            // it matches.
                            readCount = tunIn.read(buffer);
                        } catch (IOException ioe) {
                            Throwable cause = ioe;
                            readCount = 0;
                            while (cause != null) {
                                if (cause instanceof ErrnoException && ((ErrnoException) cause).errno == OsConstants.EAGAIN) {
                                    break;
                                }
                                cause = cause.getCause();
                            }
                            if (cause == null) {
                                synSeen = false;
                                break;
                            }
                        }
                        if (readCount > 0) {
                            InetAddress address = inetSocketAddress.getAddress();
                            int port = inetSocketAddress.getPort();
                            byte[] addressBytes = null;
                            if (address != null) {
                                addressBytes = address.getAddress();
                            }
                            // 20 bytes is the smallest IPv4 header, so shorter reads cannot hold a
                            // usable header.
                            if (addressBytes != null && 1 <= localPort && localPort < 65536 && readCount >= 20 && readCount <= 65536) {
                                // The high nibble of the first byte is the IP version, for example
                                // 0x45 gives 4.
                                int version = (buffer[0] >>> 4) & 0xf;
                                Integer length = null;
                                if (version != 4) {
                                    if (version == 6) {
                                        // IPv6 uses a fixed 40-byte header here; byte 6 is the
                                        // next-header field, which must be 6 for TCP, and the
                                        // destination address starts at offset 24.
                                        if (addressBytes.length == 16 && readCount >= 40 && buffer[6] == 6 && HaloUtils.regionMatches(addressBytes, buffer, 24)) {
                                            length = 40;
                                        }
                                    }
                                } else {
                                    // IHL counts 32-bit words, so 0x45 gives 5 * 4 = 20 bytes;
                                    // byte 9 is the protocol, which must be 6 for TCP, and the
                                    // destination address starts at offset 16.
                                    int headerLength = (buffer[0] & 0xf) * 4;
                                    if (addressBytes.length == 4 && buffer[9] == 6 && HaloUtils.regionMatches(addressBytes, buffer, 16)) {
                                        length = headerLength;
                                    }
                                }
                                // The read must reach the TCP flags byte at offset length + 13,
                                // for example 20 + 14 = 34 bytes for a plain IPv4 packet.
                                if (length != null && length >= 20 && readCount >= length + 14) {
                                    byte b = buffer[length + 13];
                                    // Source and destination ports are read big-endian from the
                                    // first four TCP bytes; flag 2 is SYN and flag 16 is ACK, so
                                    // an initial SYN matches and a SYN-ACK does not.
                                    if ((((buffer[length]     & 0xff) << 8) | (buffer[length + 1] & 0xff)) == localPort
                                            && (((buffer[length + 2] & 0xff) << 8) | (buffer[length + 3] & 0xff)) == port
                                            && (b & 2) != 0 && (b & 16) == 0) {
                                        synSeen = true;
                                        break;
                                    }
                                }
                            }
                        }
                        // The thread sleeps 5 ms only when nothing was read, so a busy tunnel is
                        // drained without delay.
                        if (readCount <= 0) {
                            Thread.sleep(5);
                        }
                    }
                }
            }
            return synSeen;
        } catch (Throwable thrown) {
            // InterruptedException from the sleep, and any other throwable, is rethrown unchanged.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Object accept(Object o) {
        switch (kind) {
            case 0:
                {
                    Executor executor = (Executor) first;
                    ResultCallback callback = (ResultCallback) second;
                    CredentialCancelError error = (CredentialCancelError) o;
                    // The error must be non-null; CallbackRunnable type 0 then hands it to the
                    // callback on the executor's thread.
                    Checks.checkNotNullParameter(error, "e");
                    executor.execute(new CallbackRunnable(callback, error, 0));
                    break;
                }
            default:
                {
                    HaloAccountActivity activity = (HaloAccountActivity) first;
                    Holder holder = (Holder) second;
                    Session session = (Session) o;
                    Checks.checkNotNullParameter(session, "current");
                    AccountFlow dispatcher = activity.accountFlow;
                    // Both the coordinator holder and sessionStore must already be set, otherwise
                    // throwUninitialized raises before the flow is updated.
                    Object coordinator = holder.value;
                    if (coordinator == null) {
                        Checks.throwUninitialized("coordinator");
                        throw null;
                    }
                    AccountSession accountSession = (AccountSession) coordinator;
                    SessionStore sessionStore = activity.sessionStore;
                    if (sessionStore == null) {
                        Checks.throwUninitialized("sessionStore");
                        throw null;
                    }
                    // The adapter refers to sessionStore's save method by name and signature and
                    // is passed to update together with the coordinator and the new session.
                    dispatcher.update(accountSession, session,
                            new VpnCallbackAdapter(1, sessionStore, SessionStore.class, "save",
                                    "save(Lcom/lightningflow/halo/account/HaloAccountSession;)V", 0));
                    break;
                }
        }
        return Unit.INSTANCE;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
