/*
 * Dagger factory for RadioProcessor. It takes the same three dependencies as the command router:
 * sender, status manager and bridge. Each get fetches them in order from their providers and hands
 * them to HandlerModule. The result is not cached here.
 */
package com.actions.ihome.module;

import com.actions.ihome.CustomCommandSender;
import com.actions.ihome.GlobalStatusManager;
import com.actions.ihome.IHomeResponder;
import com.actions.ihome.processor.RadioProcessor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RadioProcessorFactory implements Factory<RadioProcessor> {
  private final HandlerModule module;
  private final Provider<CustomCommandSender> managerProvider;
  private final Provider<GlobalStatusManager> receiverProvider;
  private final Provider<IHomeResponder> bridgeProvider;
  
  /**
   * Null arguments are caught only by assertions when these are enabled; otherwise a null provider
   * fails at the first get.
   */
  public RadioProcessorFactory(HandlerModule module, Provider<CustomCommandSender> managerProvider, Provider<GlobalStatusManager> receiverProvider, Provider<IHomeResponder> bridgeProvider) {  
    assert module != null;
    this.module = module;
    assert managerProvider != null;
    this.managerProvider = managerProvider;
    assert receiverProvider != null;
    this.receiverProvider = receiverProvider;
    assert bridgeProvider != null;
    this.bridgeProvider = bridgeProvider;
  }
  
  /**
   * Builds a RadioProcessor through provideRadioProcessor.
   */
  public RadioProcessor get() {  
    return Preconditions.checkNotNull(
        module.provideRadioProcessor(managerProvider.get(), receiverProvider.get(), bridgeProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
  
  /**
   * The generated component calls this when it builds the provider chain.
   */
  public static Factory<RadioProcessor> create(HandlerModule module, Provider<CustomCommandSender> managerProvider, Provider<GlobalStatusManager> receiverProvider, Provider<IHomeResponder> bridgeProvider) {  
    return new RadioProcessorFactory(module, managerProvider, receiverProvider, bridgeProvider);
  }
}
