/*
 * Dagger component that exposes the single, singleton-scoped data-receive listener supplied by
 * AppModule.
 */
package com.actions.ihome.component;

import com.actions.ihome.OnDataReceiveListener;
import com.actions.ihome.module.AppModule;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {
	OnDataReceiveListener getListener();
}
