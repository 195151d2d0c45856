// Stand-in: datatransport's SQLiteEventStore.Metadata under the name the callers use.
package persistence;

public final class Metadata {
    public final String name;
    public final String value;

    public Metadata(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
