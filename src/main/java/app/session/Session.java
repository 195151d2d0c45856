/*
 * Holds one user session as a value: the constructor throws a NullPointerException naming the
 * field for a null user, device or token, and keeps its own unmodifiable copy of the room list,
 * which List.copyOf also refuses when null.
 */
package app.session;

import java.util.List;
import java.util.Objects;

/**
 * A user session of the form AppUtils.sessionHash digests: user, device, token and the rooms it
 * may enter. (Not the account session, which is app.halo.session.Session.)
 */
public final class Session {
    public final String userId;
    public final String deviceId;
    public final String token;
    public final List<String> rooms;

    public Session(String userId, String deviceId, String token, List<String> rooms) {
        this.userId = Objects.requireNonNull(userId, "userId");
        this.deviceId = Objects.requireNonNull(deviceId, "deviceId");
        this.token = Objects.requireNonNull(token, "token");
        this.rooms = List.copyOf(rooms);
    }
}
