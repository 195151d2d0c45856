// Stand-in: slf4j's org.slf4j.ILoggerFactory under R8's names (a = getLogger).
package s4;

public interface a_2 {
    b a(String name);
}
