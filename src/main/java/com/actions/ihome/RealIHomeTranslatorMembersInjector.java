/*
 * Fills the seven @Inject fields of RealIHomeTranslator from Dagger Providers. create, or the
 * constructor, stores one provider per field. injectMembers then calls get() on each provider once
 * per injection and assigns the results in field order: sender, responder, router, the alarm,
 * timer and radio processors, and respondCallback.
 */
package com.actions.ihome;

import com.actions.ihome.processor.AlarmProcessor;
import com.actions.ihome.processor.CommandRouter;
import com.actions.ihome.processor.RadioProcessor;
import com.actions.ihome.processor.RespondCallback;
import com.actions.ihome.processor.TimerProcessor;

import dagger.MembersInjector;

import javax.inject.Provider;


public final class RealIHomeTranslatorMembersInjector implements MembersInjector<RealIHomeTranslator> {

    /**
     * Set to true in the static block, so every constructor guard's condition is true and no
     * AssertionError is thrown, even for null providers.
     */
    private static final boolean assertionsOff;
    private final Provider<CustomCommandSender> senderProvider;

    private final Provider<IHomeResponder> responderProvider;

    private final Provider<CommandRouter> routerProvider;

    private final Provider<AlarmProcessor> alarmProcessorProvider;

    private final Provider<TimerProcessor> timerProcessorProvider;

    private final Provider<RadioProcessor> radioProcessorProvider;

    private final Provider<RespondCallback> respondCallbackProvider;

    static {
        assertionsOff = true;
    }

    /**
     * Providers are stored as given; a null one would only surface as a NullPointerException when
     * injectFields calls get() on it.
     */
    public RealIHomeTranslatorMembersInjector(
            Provider<CustomCommandSender> senderProvider1,
            Provider<IHomeResponder> responderProvider1,
            Provider<CommandRouter> routerProvider1,
            Provider<AlarmProcessor> alarmProcessorProvider1,
            Provider<TimerProcessor> timerProcessorProvider1,
            Provider<RadioProcessor> radioProcessorProvider1,
            Provider<RespondCallback> respondCallbackProvider1) {
        if (!(assertionsOff || senderProvider1 != null)) {
            throw new AssertionError();
        }
        senderProvider = senderProvider1;
        if (!(assertionsOff || responderProvider1 != null)) {
            throw new AssertionError();
        }
        responderProvider = responderProvider1;
        if (!(assertionsOff || routerProvider1 != null)) {
            throw new AssertionError();
        }
        routerProvider = routerProvider1;
        if (!(assertionsOff || alarmProcessorProvider1 != null)) {
            throw new AssertionError();
        }
        alarmProcessorProvider = alarmProcessorProvider1;
        if (!(assertionsOff || timerProcessorProvider1 != null)) {
            throw new AssertionError();
        }
        timerProcessorProvider = timerProcessorProvider1;
        if (!(assertionsOff || radioProcessorProvider1 != null)) {
            throw new AssertionError();
        }
        radioProcessorProvider = radioProcessorProvider1;
        if (!(assertionsOff || respondCallbackProvider1 != null)) {
            throw new AssertionError();
        }
        respondCallbackProvider = respondCallbackProvider1;
    }

    /**
     * Static factory equivalent to the constructor, taking its arguments in the same order.
     */
    public static MembersInjector<RealIHomeTranslator> create(
            Provider<CustomCommandSender> senderProvider,
            Provider<IHomeResponder> responderProvider,
            Provider<CommandRouter> routerProvider,
            Provider<AlarmProcessor> alarmProcessorProvider,
            Provider<TimerProcessor> timerProcessorProvider,
            Provider<RadioProcessor> radioProcessorProvider,
            Provider<RespondCallback> respondCallbackProvider) {
        return new RealIHomeTranslatorMembersInjector(
                senderProvider,
                responderProvider,
                routerProvider,
                alarmProcessorProvider,
                timerProcessorProvider,
                radioProcessorProvider,
                respondCallbackProvider);
    }

    /**
     * Rejects a null instance up front with a NullPointerException. Otherwise each field is
     * overwritten, so injecting the same translator again replaces every dependency with whatever
     * the providers return then.
     */
    public void injectFields(RealIHomeTranslator instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The @Inject fields have package access in RealIHomeTranslator, which lets this
        // same-package class assign them directly without reflection.
        instance.sender = senderProvider.get();
        instance.responder = responderProvider.get();
        instance.router = routerProvider.get();
        instance.alarmProcessor = alarmProcessorProvider.get();
        instance.timerProcessor = timerProcessorProvider.get();
        instance.radioProcessor = radioProcessorProvider.get();
        instance.respondCallback = respondCallbackProvider.get();
    }

	@Override
	public void injectMembers(RealIHomeTranslator instance) {
		// The MembersInjector entry point; all the work is done in injectFields.
		injectFields(instance);
	}
}
