// Stand-in: datatransport's SQLiteEventStore.Function under the name the callers use.
package persistence;

public interface StoreFunction {
    Object apply(Object input);
}
