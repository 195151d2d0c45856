// Stand-in: androidx ActivityResultContract.SynchronousResult under another name.
package app.result;

public final class ImmediateResult<T> {
    public final T value;

    public ImmediateResult(T value) {
        this.value = value;
    }
}
