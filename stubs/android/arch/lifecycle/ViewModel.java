// Stand-in for android.arch.lifecycle.ViewModel (lifecycle-viewmodel, not served).
package android.arch.lifecycle;

public abstract class ViewModel {
    protected void onCleared() {
    }
}
