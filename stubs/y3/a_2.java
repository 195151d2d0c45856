// Stand-in: Kotlin's reflective Android SDK version read (PlatformImplementations.ReflectSdkVersion) under R8's names.
package y3;

public final class a_2 {
    /** android.os.Build.VERSION.SDK_INT when running on Android (and positive), otherwise null. */
    public static final Integer a;

    static {
        Integer version = null;
        try {
            Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            if (value instanceof Integer && (Integer) value > 0) {
                version = (Integer) value;
            }
        } catch (Throwable ignored) {
        }
        a = version;
    }

    private a_2() {
    }
}
