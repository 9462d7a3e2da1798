/*
 * Dagger factory that returns the listener from AppModule and rejects null.
 */
package com.actions.ihome.module;

import com.actions.ihome.OnDataReceiveListener;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ListenerFactory implements Factory<OnDataReceiveListener> {
  private final AppModule module;
  
  public ListenerFactory(AppModule module) {  
    assert module != null;
    this.module = module;
  }
  
  public OnDataReceiveListener get() {  
    // The module returns the same stored listener every time, so this adds only the null check.
    return Preconditions.checkNotNull(
        module.provideListener(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
  
  public static Factory<OnDataReceiveListener> create(AppModule module) {  
    return new ListenerFactory(module);
  }
}
