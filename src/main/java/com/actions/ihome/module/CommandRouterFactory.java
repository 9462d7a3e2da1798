/*
 * Dagger factory for CommandRouter. It combines the command sender, the status manager and the
 * responder bridge through HandlerModule. Each get resolves all three providers in that order and
 * then calls provideCommandRouter. A null result fails the check with NullPointerException.
 */
package com.actions.ihome.module;

import com.actions.ihome.CustomCommandSender;
import com.actions.ihome.GlobalStatusManager;
import com.actions.ihome.IHomeResponder;
import com.actions.ihome.processor.CommandRouter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CommandRouterFactory implements Factory<CommandRouter> {
  private final HandlerModule module;
  private final Provider<CustomCommandSender> managerProvider;
  private final Provider<GlobalStatusManager> receiverProvider;
  private final Provider<IHomeResponder> bridgeProvider;
  
  /**
   * Storing providers rather than instances lets this factory be built before any dependency
   * exists. That is why the component can create its factories in any order as long as the fields
   * are assigned.
   */
  public CommandRouterFactory(HandlerModule module, Provider<CustomCommandSender> managerProvider, Provider<GlobalStatusManager> receiverProvider, Provider<IHomeResponder> bridgeProvider) {  
    assert module != null;
    this.module = module;
    assert managerProvider != null;
    this.managerProvider = managerProvider;
    assert receiverProvider != null;
    this.receiverProvider = receiverProvider;
    assert bridgeProvider != null;
    this.bridgeProvider = bridgeProvider;
  }
  
  public CommandRouter get() {  
    // The argument order must match provideCommandRouter: sender, then status manager, then
    // bridge.
    return Preconditions.checkNotNull(
        module.provideCommandRouter(managerProvider.get(), receiverProvider.get(), bridgeProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
  
  public static Factory<CommandRouter> create(HandlerModule module, Provider<CustomCommandSender> managerProvider, Provider<GlobalStatusManager> receiverProvider, Provider<IHomeResponder> bridgeProvider) {  
    return new CommandRouterFactory(module, managerProvider, receiverProvider, bridgeProvider);
  }
}
