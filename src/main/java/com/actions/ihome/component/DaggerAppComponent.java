/*
 * Dagger component implementation that builds the listener provider from AppModule. The builder
 * requires a module before build() succeeds. A cached provider wraps ListenerFactory, so every
 * getListener call returns the same listener.
 */
package com.actions.ihome.component;

import com.actions.ihome.OnDataReceiveListener;
import com.actions.ihome.module.AppModule;
import com.actions.ihome.module.ListenerFactory;

import dagger.internal.Preconditions;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  private Provider<OnDataReceiveListener> listenerProvider;
  
  private DaggerAppComponent(Builder builder) {
    // This check runs only when JVM assertions are enabled.
    assert builder != null;
    initialize(builder);
  }
  
  
  public static Builder builder() {
    return new Builder();
  }
  
  
  private void initialize(final Builder builder) {  
    // ScopedProvider caches the first listener it gets, which gives the @Singleton behaviour.
    this.listenerProvider = ScopedProvider.create(ListenerFactory.create(builder.module));
  }
  
  
  public OnDataReceiveListener getListener() {  
    return listenerProvider.get();
  }
  
  
  public static final class Builder {
    private AppModule module;
    
    private Builder() {  
    }
    
    
    public AppComponent build() {
      // The module has no default, so build() fails with IllegalStateException until setModule has
      // been called.
      if (module == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }
    
    
    public Builder setModule(AppModule module) {
      // A null module is rejected here with NullPointerException rather than later at build time.
      this.module = Preconditions.checkNotNull(module);
      return this;
    }
  }
}
