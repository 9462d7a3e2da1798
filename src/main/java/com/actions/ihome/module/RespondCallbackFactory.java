/*
 * Dagger factory that produces the RespondCallback by passing the bridge from bridgeProvider to
 * HandlerModule.
 */
package com.actions.ihome.module;

import com.actions.ihome.IHomeResponder;
import com.actions.ihome.processor.RespondCallback;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RespondCallbackFactory implements Factory<RespondCallback> {
  private final HandlerModule module;
  private final Provider<IHomeResponder> bridgeProvider;
  
  public RespondCallbackFactory(HandlerModule module, Provider<IHomeResponder> bridgeProvider) {  
    assert module != null;
    this.module = module;
    assert bridgeProvider != null;
    this.bridgeProvider = bridgeProvider;
  }
  
  /**
   * HandlerModule returns a new RespondProcessor each time; caching happens in the component.
   */
  public RespondCallback get() {  
    return Preconditions.checkNotNull(
        module.provideRespondCallback(bridgeProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
  
  public static Factory<RespondCallback> create(HandlerModule module, Provider<IHomeResponder> bridgeProvider) {  
    return new RespondCallbackFactory(module, bridgeProvider);
  }
}
