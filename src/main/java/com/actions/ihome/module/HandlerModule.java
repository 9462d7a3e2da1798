/*
 * Dagger module that builds the handler objects (alarm, command router, radio, timer and response
 * callback) from the shared sender, status manager and bridge. None of its methods is scoped, so
 * each call returns a new object, and any sharing comes from the component that uses it.
 */
package com.actions.ihome.module;

import com.actions.ihome.CustomCommandSender;
import com.actions.ihome.GlobalStatusManager;
import com.actions.ihome.IHomeResponder;
import com.actions.ihome.processor.AlarmProcessor;
import com.actions.ihome.processor.CommandRouter;
import com.actions.ihome.processor.RadioProcessor;
import com.actions.ihome.processor.RespondCallback;
import com.actions.ihome.processor.RespondProcessor;
import com.actions.ihome.processor.TimerProcessor;

import dagger.Module;
import dagger.Provides;

@Module 
public class HandlerModule {	
	/**
	 * The alarm and timer handlers get only the sender and the status manager; they have no
	 * bridge.
	 */
	@Provides 
	AlarmProcessor provideAlarmProcessor(CustomCommandSender manager, GlobalStatusManager receiver) {
		return new AlarmProcessor(manager, receiver);
	}
	
	@Provides
	CommandRouter  provideCommandRouter(CustomCommandSender manager, GlobalStatusManager receiver, IHomeResponder bridge)  {
		return new CommandRouter(manager, receiver, bridge);
	}
	
	@Provides
	RadioProcessor provideRadioProcessor(CustomCommandSender manager, GlobalStatusManager receiver, IHomeResponder bridge) {
		return new RadioProcessor(manager, receiver, bridge);
	}
	
	@Provides
	TimerProcessor provideTimerProcessor(CustomCommandSender manager, GlobalStatusManager receiver) {
		return new TimerProcessor(manager, receiver);
	}
		
	/**
	 * Callers that ask for RespondCallback receive a RespondProcessor built around the bridge.
	 */
	@Provides
	RespondCallback provideRespondCallback(IHomeResponder bridge) {
		return new RespondProcessor(bridge);
	}
}
