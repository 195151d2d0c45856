// Stand-in: firebase-encoders' com.google.firebase.encoders.EncodingException under the name the callers use.
package encoding;

import java.io.IOException;

public final class EncodingFailure extends IOException {
    public EncodingFailure(String message) {
        super(message);
    }

    public EncodingFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
