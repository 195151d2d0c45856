// Stand-in: androidx.credentials.exceptions.domerrors.DomError (its 29 subclasses merged by R8, chosen by kind).
package app.dom;

public class DomErrorCode {
    private static final String[] NAMES = {
        "ABORT", "CONSTRAINT", "DATA_CLONE", "DATA", "ENCODING", "HIERARCHY_REQUEST", "IN_USE_ATTRIBUTE",
        "INVALID_CHARACTER", "INVALID_MODIFICATION", "INVALID_NODE_TYPE", "INVALID_STATE", "NAMESPACE", "NETWORK",
        "NO_MODIFICATION_ALLOWED", "NOT_ALLOWED", "NOT_FOUND", "NOT_READABLE", "NOT_SUPPORTED", "OPERATION",
        "OPT_OUT", "QUOTA_EXCEEDED", "READ_ONLY", "SECURITY", "SYNTAX", "TIMEOUT", "TRANSACTION_INACTIVE",
        "UNKNOWN", "VERSION", "WRONG_DOCUMENT",
    };

    /** For example "androidx.credentials.TYPE_ABORT_ERROR" for kind 0. */
    public final String type;

    public DomErrorCode(int kind) {
        // Kind indexes NAMES, 0 to 28; the library has one DomError subclass per name and no
        // index.
        if (kind < 0 || kind >= NAMES.length) {
            throw new IllegalArgumentException("DOM error kind " + kind);
        }
        this.type = "androidx.credentials.TYPE_" + NAMES[kind] + "_ERROR";
    }
}
