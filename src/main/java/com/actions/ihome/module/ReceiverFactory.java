/*
 * Dagger factory for GlobalStatusManager. It builds one from the device manager and the responder
 * bridge through ServiceModule's provideResponseHandler.
 */
package com.actions.ihome.module;

import com.actions.ibluz.manager.BluzManager;
import com.actions.ihome.GlobalStatusManager;
import com.actions.ihome.IHomeResponder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ReceiverFactory implements Factory<GlobalStatusManager> {
  private final ServiceModule module;
  private final Provider<BluzManager> bluzManagerProvider;
  private final Provider<IHomeResponder> bridgeProvider;
  
  public ReceiverFactory(ServiceModule module, Provider<BluzManager> bluzManagerProvider, Provider<IHomeResponder> bridgeProvider) {  
    assert module != null;
    this.module = module;
    assert bluzManagerProvider != null;
    this.bluzManagerProvider = bluzManagerProvider;
    assert bridgeProvider != null;
    this.bridgeProvider = bridgeProvider;
  }
  
  /**
   * Both dependencies are resolved on each call, and the result must not be null.
   */
  public GlobalStatusManager get() {  
    return Preconditions.checkNotNull(
        module.provideResponseHandler(bluzManagerProvider.get(), bridgeProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
  
  /**
   * Static constructor used by the component; the three arguments go straight to the fields.
   */
  public static Factory<GlobalStatusManager> create(ServiceModule module, Provider<BluzManager> bluzManagerProvider, Provider<IHomeResponder> bridgeProvider) {  
    return new ReceiverFactory(module, bluzManagerProvider, bridgeProvider);
  }
}
