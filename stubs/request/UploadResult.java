// Stand-in: datatransport's cct.internal.LogResponse under the name the callers use.
package request;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.Reader;

public final class UploadResult {
    public final long nextRequestWaitMillis;

    private UploadResult(long nextRequestWaitMillis) {
        this.nextRequestWaitMillis = nextRequestWaitMillis;
    }

    /** Reads the response object up to its "nextRequestWaitMillis" field (a number or a numeric string). */
    public static UploadResult fromJson(Reader reader) throws IOException {
        JsonReader jsonReader = new JsonReader(reader);
        try {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                if (name.equals("nextRequestWaitMillis")) {
                    if (jsonReader.peek() == JsonToken.STRING) {
                        return new UploadResult(Long.parseLong(jsonReader.nextString()));
                    }
                    return new UploadResult(jsonReader.nextLong());
                }
                jsonReader.skipValue();
            }
            throw new IOException("Response is missing nextRequestWaitMillis field.");
        } finally {
            jsonReader.close();
        }
    }
}
