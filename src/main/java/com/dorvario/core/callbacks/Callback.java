package com.dorvario.core.callbacks;

// called back when an asynchronous step, such as a permission request, has finished.
public interface Callback {
    void call();
}
