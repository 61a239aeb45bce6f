package com.pridato.android.presentation.internal;

/**
 * Lifecycle hooks a view forwards to its presenter.
 */
public interface Presenter {
    void onCreate();
    void onResume();
    void onDestroy();
}
