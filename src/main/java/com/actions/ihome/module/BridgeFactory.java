/*
 * Dagger factory that produces an IHomeResponder by wrapping the listener that listenerProvider
 * returns. It fetches the listener on each get call.
 */
package com.actions.ihome.module;

import com.actions.ihome.IHomeResponder;
import com.actions.ihome.OnDataReceiveListener;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BridgeFactory implements Factory<IHomeResponder> {
  private final ServiceModule module;
  private final Provider<OnDataReceiveListener> listenerProvider;
  
  public BridgeFactory(ServiceModule module, Provider<OnDataReceiveListener> listenerProvider) {  
    assert module != null;
    this.module = module;
    assert listenerProvider != null;
    this.listenerProvider = listenerProvider;
  }
  
  public IHomeResponder get() {  
    // provideListenerBridge creates a new responder on every call; the component's ScopedProvider
    // keeps it to one per component.
    return Preconditions.checkNotNull(
        module.provideListenerBridge(listenerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
  
  public static Factory<IHomeResponder> create(ServiceModule module, Provider<OnDataReceiveListener> listenerProvider) {  
    return new BridgeFactory(module, listenerProvider);
  }
}
