/*
 * Dagger factory that returns the BluzManager held by ServiceModule.
 */
package com.actions.ihome.module;

import com.actions.ibluz.manager.BluzManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class BluzManagerFactory implements Factory<BluzManager> {
  private final ServiceModule module;
  
  public BluzManagerFactory(ServiceModule module) {  
    assert module != null;
    this.module = module;
  }
  
  public BluzManager get() {  
    // If ServiceModule was built with a null manager, this throws NullPointerException with the
    // message below.
    return Preconditions.checkNotNull(
        module.provideBluzManager(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
  
  public static Factory<BluzManager> create(ServiceModule module) {  
    return new BluzManagerFactory(module);
  }
}
