// Stand-in: Kotlin's kotlin.jvm.internal.ReflectionFactory.renderLambdaToString under R8's names.
package runtime;

public final class Lambdas {
    private static final String FUNCTIONS_PACKAGE = "kotlin.jvm.functions.";

    private Lambdas() {
    }

    /** The lambda's first implemented function type, as Kotlin prints lambdas without kotlin-reflect. */
    public static String renderLambdaToString(Object lambda) {
        String result = lambda.getClass().getGenericInterfaces()[0].toString();
        return result.startsWith(FUNCTIONS_PACKAGE) ? result.substring(FUNCTIONS_PACKAGE.length()) : result;
    }
}
