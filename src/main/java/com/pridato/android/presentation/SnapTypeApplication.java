package com.pridato.android.presentation;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.karumi.dexter.Dexter;
import com.pridato.android.presentation.di.AppModule;
import com.pridato.android.presentation.di.ApplicationComponent;
import com.pridato.android.presentation.di.DaggerApplicationComponent;

/**
 * Builds the application's dependency graph once, at start.
 */
public class SnapTypeApplication extends Application {

    private ApplicationComponent applicationComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase's init provider does this where the host starts providers; a no-op after it.
        FirebaseApp.initializeApp(this);
        // The same for ML Kit's init provider (text recognition on the drawing screen).
        MlKitContext.initializeIfNeeded(this);
        Dexter.initialize(this);
        applicationComponent = DaggerApplicationComponent.builder()
                .appModule(new AppModule(this))
                .build();
    }

    public ApplicationComponent getApplicationComponent() {
        return applicationComponent;
    }
}
