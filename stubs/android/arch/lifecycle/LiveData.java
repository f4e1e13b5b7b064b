// Stand-in for android.arch.lifecycle.LiveData (lifecycle-livedata, not served): a value with observers that
// are told of changes while their owner is at least started, and removed when it is destroyed.
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {
    private final Map<Observer<? super T>, Binding> observers = new LinkedHashMap<>();
    private int activeCount;
    private T value;
    private boolean hasValue;

    private class Binding implements GenericLifecycleObserver {
        final LifecycleOwner owner;
        final Observer<? super T> observer;
        boolean active;

        Binding(LifecycleOwner owner, Observer<? super T> observer) {
            this.owner = owner;
            this.observer = observer;
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                removeObserver(observer);
                return;
            }
            setActive(owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED));
        }

        void setActive(boolean now) {
            if (now == active) return;
            active = now;
            activeCount += now ? 1 : -1;
            if (now && activeCount == 1) onActive();
            if (!now && activeCount == 0) onInactive();
            // Unlike the library, which tracks a version per observer, this hands the value again
            // each time an observer turns active, even one that saw it.
            if (now && hasValue) observer.onChanged(value);
        }
    }

    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED || observers.containsKey(observer)) {
            return;
        }
        Binding binding = new Binding(owner, observer);
        observers.put(observer, binding);
        owner.getLifecycle().addObserver(binding);
    }

    public void removeObserver(Observer<? super T> observer) {
        Binding binding = observers.remove(observer);
        if (binding == null) return;
        binding.owner.getLifecycle().removeObserver(binding);
        binding.setActive(false);
    }

    public boolean hasActiveObservers() {
        return activeCount > 0;
    }

    public boolean hasObservers() {
        return !observers.isEmpty();
    }

    protected void setValue(T newValue) {
        value = newValue;
        hasValue = true;
        for (Binding binding : observers.values().toArray(new LiveData.Binding[0])) {
            if (binding.active) binding.observer.onChanged(newValue);
        }
    }

    protected void postValue(final T newValue) {
        // Each post is delivered; the library delivers only the latest of posts pending on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(() -> setValue(newValue));
    }

    public T getValue() {
        return value;
    }

    protected void onActive() {
    }

    protected void onInactive() {
    }
}
