/*
 * Dagger component that injects a RealIHomeTranslator. It draws the listener from AppComponent and
 * the rest from ServiceModule and HandlerModule.
 */
package com.actions.ihome.component;

import com.actions.ihome.RealIHomeTranslator;
import com.actions.ihome.module.HandlerModule;
import com.actions.ihome.module.ServiceModule;

import dagger.Component;

@Component(dependencies = AppComponent.class, modules = {ServiceModule.class, HandlerModule.class})
public interface ReceiverComponent {	
	void inject(RealIHomeTranslator receiver);
}
