// Stand-in: emoji2's flatbuffer MetadataList table under R8's names (a = table position, b = vtable start, c = vtable size, d = buffer).
package r0;

import java.nio.ByteBuffer;

public final class b {
    public int a;
    public int b;
    public int c;
    public ByteBuffer d;
}
