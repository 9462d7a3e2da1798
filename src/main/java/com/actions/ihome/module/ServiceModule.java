/*
 * Dagger module rooted in a BluzManager passed in by the caller. It builds the command sender, the
 * status manager and the responder bridge from it and from the listener.
 */
package com.actions.ihome.module;

import com.actions.ibluz.manager.BluzManager;
import com.actions.ihome.CustomCommandSender;
import com.actions.ihome.GlobalStatusManager;
import com.actions.ihome.IHomeResponder;
import com.actions.ihome.OnDataReceiveListener;

import dagger.Module;
import dagger.Provides;

@Module
public class ServiceModule {
	/**
	 * Returned as given, including null, which BluzManagerFactory then rejects.
	 */
	BluzManager bluzManager;
	
	public ServiceModule(BluzManager bm) {
		this.bluzManager = bm;
	}	
	
	@Provides
	public BluzManager provideBluzManager() {
		return bluzManager;
	}
	
	@Provides
	public CustomCommandSender provideManager(BluzManager bm) {
		// Every call creates a new sender; the component's scoping keeps it to one.
		return new CustomCommandSender(bm);
	}
	
	@Provides
	public GlobalStatusManager provideResponseHandler(BluzManager bm, IHomeResponder bridge) {
		return new GlobalStatusManager(bm, bridge);
	}
	
	@Provides
	public IHomeResponder provideListenerBridge(OnDataReceiveListener listener) {
		// Wraps the listener in a new responder on each call.
		return new IHomeResponder(listener);
	}
}
