/*
 * Dagger factory that builds a CustomCommandSender around the BluzManager from
 * bluzManagerProvider. ServiceModule creates a new sender on each call.
 */
package com.actions.ihome.module;

import com.actions.ibluz.manager.BluzManager;
import com.actions.ihome.CustomCommandSender;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ManagerFactory implements Factory<CustomCommandSender> {
  private final ServiceModule module;
  private final Provider<BluzManager> bluzManagerProvider;
  
  public ManagerFactory(ServiceModule module, Provider<BluzManager> bluzManagerProvider) {  
    assert module != null;
    this.module = module;
    assert bluzManagerProvider != null;
    this.bluzManagerProvider = bluzManagerProvider;
  }
  
  public CustomCommandSender get() {  
    // The manager is resolved at get time, so the sender uses whatever instance the scoped
    // provider holds.
    return Preconditions.checkNotNull(
        module.provideManager(bluzManagerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
  
  public static Factory<CustomCommandSender> create(ServiceModule module, Provider<BluzManager> bluzManagerProvider) {  
    return new ManagerFactory(module, bluzManagerProvider);
  }
}
