// Stand-in: androidx TypefaceCompatUtil.mmap and emoji2 MetadataListReader.read, both kept in app.common.util.AppUtils.
package util;

import android.content.Context;
import android.net.Uri;

import app.common.util.AppUtils;

import java.io.IOException;
import java.nio.MappedByteBuffer;

public final class BufferUtils {
    private BufferUtils() {
    }

    public static MappedByteBuffer mapUriToBuffer(Context context, Uri uri) {
        return AppUtils.mapUriToBuffer(context, uri);
    }

    public static r0.b readFontMetadata(MappedByteBuffer fontBuffer) throws IOException {
        return AppUtils.readFontMetadata(fontBuffer);
    }
}
