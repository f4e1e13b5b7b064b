// Stand-in for android.arch.lifecycle.Observer (lifecycle-livedata, not served): the member the support library calls.
package android.arch.lifecycle;

public interface Observer<T> {
    void onChanged(T t);
}
