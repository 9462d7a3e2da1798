/*
 * Dagger factory that produces AlarmProcessor objects. It holds the HandlerModule and providers
 * for the command sender and the status manager, and on each get it asks both providers for their
 * current instance and passes them to provideAlarmProcessor. Results are not cached here; the
 * component's scoping wrapper does that.
 */
package com.actions.ihome.module;

import com.actions.ihome.CustomCommandSender;
import com.actions.ihome.GlobalStatusManager;
import com.actions.ihome.processor.AlarmProcessor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AlarmProcessorFactory implements Factory<AlarmProcessor> {
  private final HandlerModule module;
  /**
   * Read only inside get, so the sender is resolved lazily and not when the factory is built.
   */
  private final Provider<CustomCommandSender> managerProvider;
  private final Provider<GlobalStatusManager> receiverProvider;
  
  /**
   * The asserts reject null arguments only when assertions are enabled; otherwise a null would
   * surface at the first get call.
   */
  public AlarmProcessorFactory(HandlerModule module, Provider<CustomCommandSender> managerProvider, Provider<GlobalStatusManager> receiverProvider) {  
    assert module != null;
    this.module = module;
    assert managerProvider != null;
    this.managerProvider = managerProvider;
    assert receiverProvider != null;
    this.receiverProvider = receiverProvider;
  }
  
  /**
   * Produces the AlarmProcessor from provideAlarmProcessor, using the shared sender and status
   * manager.
   */
  public AlarmProcessor get() {  
    return Preconditions.checkNotNull(
        module.provideAlarmProcessor(managerProvider.get(), receiverProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
  
  /**
   * Static entry used by the generated component; it does the same as calling the constructor.
   */
  public static Factory<AlarmProcessor> create(HandlerModule module, Provider<CustomCommandSender> managerProvider, Provider<GlobalStatusManager> receiverProvider) {  
    return new AlarmProcessorFactory(module, managerProvider, receiverProvider);
  }
}
