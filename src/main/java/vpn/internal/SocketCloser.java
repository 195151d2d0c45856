/*
 * Exposes Socket.close as a shared one-argument callable: e casts its argument to Socket, closes
 * it and returns q3.g_2.a, while an IOException from close, or a ClassCastException for a
 * non-Socket, is rethrown unchanged without being declared.
 */
package vpn.internal;

import java.net.Socket;

/**
 * Function reference to {@link Socket#close()}.
 */
public final class SocketCloser extends c4.g_2 implements b4.l_2 {
    public static final SocketCloser INSTANCE = new SocketCloser(1, Socket.class, "close", "close()V");

    @Override
    public final Object e(Object o) {
        try {
            Socket socket = (Socket) o;
            socket.close();
            return q3.g_2.a;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public SocketCloser(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
