// The app's own R8 outline helpers: pieces of its data classes' hashCode/toString and a few concatenations.
package androidx.activity;


public final class f_2 {
    private f_2() {
    }

    /** One String field folded into a data-class hash; the field must be non-null. */
    public static int f(int hash, int multiplier, String value) {
        // Adds the field's hash, then multiplies: hash 0, value "a" (hashCode 97) and multiplier
        // 31 give 3007; a null value throws NullPointerException.
        return (hash + value.hashCode()) * multiplier;
    }

    /** One boolean field folded into a data-class hash. */
    public static int g(int hash, int multiplier, boolean value) {
        // Boolean.hashCode contributes 1231 for true and 1237 for false.
        return (hash + Boolean.hashCode(value)) * multiplier;
    }

    /** One long field folded into a data-class hash. */
    public static int h(long value, int hash, int multiplier) {
        // The long comes first in this signature, unlike f and g; Long.hashCode xors its high and
        // low 32 bits.
        return (hash + Long.hashCode(value)) * multiplier;
    }

    /** An outlined close() (the VPN connect work closing a packet session it replaces). */
    public static void o(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
            // Any exception from close, checked or not, is rethrown as IllegalStateException with
            // the same message and the original as its cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static String i(int number, String prefix) {
        // The prefix is the second parameter but comes first in the result: i(5, "x") gives "x5".
        return prefix + number;
    }

    public static String j(String first, int second, String third, int fourth) {
        return first + second + third + fourth;
    }

    public static String k(String first, String second, String third) {
        return first + second + third;
    }

    public static StringBuilder m(String first, String second, String third, String fourth, String fifth) {
        // Returns the builder rather than a String, so the caller can keep appending or pass it to
        // n.
        StringBuilder builder = new StringBuilder(first);
        builder.append(second);
        builder.append(third);
        builder.append(fourth);
        builder.append(fifth);
        return builder;
    }

    public static void n(StringBuilder builder, String first, String second, String third, String fourth) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        builder.append(fourth);
    }
}
