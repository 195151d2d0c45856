// Stand-in: datatransport's SQLiteEventStore.Function under an invented name.
package eventstore;

public interface StoreFunction {
    Object apply(Object input);
}
