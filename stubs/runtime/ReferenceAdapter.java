// Stand-in: Kotlin's kotlin.jvm.internal.FunctionBase marker of adapted function references under R8's name.
package runtime;

public interface ReferenceAdapter {
}
