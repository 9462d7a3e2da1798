/*
 * Dagger module that hands out the data-receive listener it was built with, as a singleton.
 */
package com.actions.ihome.module;

import com.actions.ihome.OnDataReceiveListener;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class AppModule {
	private final OnDataReceiveListener listener;
	
	public AppModule(OnDataReceiveListener listener) {
		// A null listener is accepted here but fails the null check in ListenerFactory.
		this.listener = listener;
	}	
	
	@Provides 
	@Singleton
	public OnDataReceiveListener provideListener() {
		return listener;
	}
}
