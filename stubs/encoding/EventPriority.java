// Stand-in: datatransport's com.google.android.datatransport.Priority under the name the callers use.
package encoding;

public enum EventPriority {
    DEFAULT, VERY_LOW, HIGHEST
}
