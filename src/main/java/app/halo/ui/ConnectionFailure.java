/*
 * Holds one failed connection attempt as an immutable value: the stage and code that identify it,
 * an optional platform error text and HTTP status, and the millisecond time it was recorded.
 * equals, hashCode and toString all cover the same five fields, so two reports match only when
 * every field, the timestamp included, is the same. Two text patterns and a list of package
 * prefixes are also exposed as shared class constants.
 */
package app.halo.ui;

import androidx.activity.f_2;

import kotlin.collections.CollectionsKt;

import runtime.Checks;

import text.TextPattern;

import java.util.List;

public final class ConnectionFailure {
    public static final TextPattern identifierPattern;
    public static final List blockedPackagePrefixes;
    public static final TextPattern snakeCasePattern;
    public final String code;
    public final Integer httpStatus;
    public final String platformError;
    public final long recordedAtMs;
    public final String stage;

    static {
        // Read as a regular expression, this needs lowercase letters followed by at least one
        // underscore group of lowercase letters or digits: "tunnel_start" and "dns_v2" match,
        // while "tunnel" and "Tunnel_start" do not.
        snakeCasePattern = new TextPattern("^[a-z]+(?:_[a-z0-9]+)+$");
        // Accepts 1 to 96 characters drawn from letters, digits, underscore, dot, colon and
        // hyphen, so an empty string or a 97-character one fails.
        identifierPattern = new TextPattern("^[A-Za-z0-9_.:-]{1,96}$");
        blockedPackagePrefixes = CollectionsKt.listOf(new String[]{"java.", "javax.", "android.", "kotlin."});
    }

    public ConnectionFailure(String stage, String code, String platformError, Integer httpStatus, long recordedAtMs) {
        this.stage = stage;
        this.code = code;
        this.platformError = platformError;
        this.httpStatus = httpStatus;
        this.recordedAtMs = recordedAtMs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConnectionFailure)) {
            return false;
        }
        ConnectionFailure connectionFailure = (ConnectionFailure) obj;
        if (!Checks.areEqual(this.stage, connectionFailure.stage)) {
            return false;
        }
        if (!Checks.areEqual(this.code, connectionFailure.code)) {
            return false;
        }
        if (!Checks.areEqual(this.platformError, connectionFailure.platformError)) {
            return false;
        }
        if (!Checks.areEqual(this.httpStatus, connectionFailure.httpStatus)) {
            return false;
        }
        // Because the timestamp is compared too, the same stage and code recorded at 1000 ms and
        // at 2000 ms are two different values.
        return this.recordedAtMs == connectionFailure.recordedAtMs;
    }

    @Override
    public final int hashCode() {
        // stage has hashCode called on it directly, so hashing needs a non-null stage, while
        // platformError and httpStatus each add 0 when null.
        int f = f_2.f(this.stage.hashCode() * 31, 31, this.code);
        String error = this.platformError;
        int hash = (f + (error == null ? 0 : error.hashCode())) * 31;
        Integer status = this.httpStatus;
        return Long.hashCode(this.recordedAtMs) + ((hash + (status != null ? status.hashCode() : 0)) * 31);
    }

    @Override
    public final String toString() {
        // The printed prefix is "HaloConnectionFailure(" rather than the class name, so search
        // logs for that text.
        StringBuilder sb = new StringBuilder("HaloConnectionFailure(stage=");
        sb.append(this.stage);
        sb.append(", code=");
        sb.append(this.code);
        sb.append(", platformError=");
        sb.append(this.platformError);
        sb.append(", httpStatus=");
        sb.append(this.httpStatus);
        sb.append(", recordedAtMs=");
        sb.append(this.recordedAtMs);
        sb.append(')');
        return sb.toString();
    }
}
