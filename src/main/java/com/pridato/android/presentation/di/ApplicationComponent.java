/*
 * Declares the singleton-scoped component over AppModule and FreeModule, inheriting
 * FlavourComponent's injections.
 */
package com.pridato.android.presentation.di;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {AppModule.class, FreeModule.class})
public interface ApplicationComponent extends FlavourComponent {
}
