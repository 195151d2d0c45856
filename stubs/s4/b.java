// Stand-in: slf4j's org.slf4j.Logger under R8's name.
package s4;

public interface b extends org.slf4j.Logger {
}
