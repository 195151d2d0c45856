// Stand-in: slf4j's org.slf4j.helpers.NOPLogger under R8's names (c = NOP_LOGGER).
package u4;

import org.slf4j.helpers.NOPLogger;

public final class b extends NOPLogger implements s4.b {
    public static final b c = new b();

    private b() {
    }
}
