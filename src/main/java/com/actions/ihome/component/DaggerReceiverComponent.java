/*
 * Dependency graph that wires the device manager, command sender, responder bridge, status manager
 * and the handler processors, then injects them into a RealIHomeTranslator. It gets the
 * data-receive listener from a parent AppComponent and gets the other roots from ServiceModule and
 * HandlerModule. Each provider is built in initialize from the providers it depends on and is
 * wrapped to cache one instance per component, so all processors share one sender, one status
 * manager and one bridge. Call the builder with a ServiceModule and an AppComponent, then build,
 * then inject.
 */
package com.actions.ihome.component;

import com.actions.ibluz.manager.BluzManager;
import com.actions.ihome.CustomCommandSender;
import com.actions.ihome.GlobalStatusManager;
import com.actions.ihome.IHomeResponder;
import com.actions.ihome.OnDataReceiveListener;
import com.actions.ihome.RealIHomeTranslator;
import com.actions.ihome.RealIHomeTranslatorMembersInjector;
import com.actions.ihome.module.AlarmProcessorFactory;
import com.actions.ihome.module.BluzManagerFactory;
import com.actions.ihome.module.BridgeFactory;
import com.actions.ihome.module.CommandRouterFactory;
import com.actions.ihome.module.HandlerModule;
import com.actions.ihome.module.ManagerFactory;
import com.actions.ihome.module.RadioProcessorFactory;
import com.actions.ihome.module.ReceiverFactory;
import com.actions.ihome.module.RespondCallbackFactory;
import com.actions.ihome.module.ServiceModule;
import com.actions.ihome.module.TimerProcessorFactory;
import com.actions.ihome.processor.AlarmProcessor;
import com.actions.ihome.processor.CommandRouter;
import com.actions.ihome.processor.RadioProcessor;
import com.actions.ihome.processor.RespondCallback;
import com.actions.ihome.processor.TimerProcessor;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerReceiverComponent implements ReceiverComponent {
  private Provider<BluzManager> bluzManagerProvider;
  
  private Provider<CustomCommandSender> managerProvider;
  
  private Provider<OnDataReceiveListener> listenerProvider;
  
  private Provider<IHomeResponder> bridgeProvider;
  
  private Provider<GlobalStatusManager> receiverProvider;
  
  private Provider<CommandRouter> commandRouterProvider;
  
  private Provider<AlarmProcessor> alarmProcessorProvider;
  
  private Provider<TimerProcessor> timerProcessorProvider;
  
  private Provider<RadioProcessor> radioProcessorProvider;
  
  private Provider<RespondCallback> respondCallbackProvider;
  
  private MembersInjector<RealIHomeTranslator> realIHomeTranslatorMembersInjector;
  
  private DaggerReceiverComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }
  
  
  public static Builder builder() {
    return new Builder();
  }
  
  
  /**
   * The order matters because each factory captures provider fields that must already be assigned.
   * For example, the bridge needs listenerProvider, and the status manager needs both the bridge
   * and the device manager.
   */
  private void initialize(final Builder builder) {  
    // Both are cached, so the one BluzManager from ServiceModule backs the single
    // CustomCommandSender that every processor gets.
    this.bluzManagerProvider = ScopedProvider.create(BluzManagerFactory.create(builder.serviceModule));
    this.managerProvider = ScopedProvider.create(ManagerFactory.create(builder.serviceModule, bluzManagerProvider));
      
    // This provider is not cached here; each call asks the parent component, whose own scoping
    // returns the same listener. The null check turns a null listener into an immediate
    // NullPointerException with this message.
    this.listenerProvider = new Factory<OnDataReceiveListener>() {
      private final AppComponent component = builder.component;
      
      @Override public OnDataReceiveListener get() {
        return Preconditions.checkNotNull(
            component.getListener(),
            "Cannot return null from a non-@Nullable component method");
      }
    };
      
    this.bridgeProvider = ScopedProvider.create(BridgeFactory.create(builder.serviceModule, listenerProvider));
    // The status manager is built from the device manager and the bridge.
    this.receiverProvider = ScopedProvider.create(ReceiverFactory.create(builder.serviceModule, bluzManagerProvider, bridgeProvider));
    // HandlerModule's provide methods create a new object on each call, so wrapping them in
    // ScopedProvider is what limits them to one router and one processor of each kind per
    // component.
    this.commandRouterProvider = ScopedProvider.create(CommandRouterFactory.create(builder.handlerModule, managerProvider, receiverProvider, bridgeProvider));
    this.alarmProcessorProvider = ScopedProvider.create(AlarmProcessorFactory.create(builder.handlerModule, managerProvider, receiverProvider));
    this.timerProcessorProvider = ScopedProvider.create(TimerProcessorFactory.create(builder.handlerModule, managerProvider, receiverProvider));
    this.radioProcessorProvider = ScopedProvider.create(RadioProcessorFactory.create(builder.handlerModule, managerProvider, receiverProvider, bridgeProvider));
    this.respondCallbackProvider = ScopedProvider.create(RespondCallbackFactory.create(builder.handlerModule, bridgeProvider));
    // Receives the seven providers in the order the generated injector expects. Changing the order
    // would mix up the dependencies of the same type.
    this.realIHomeTranslatorMembersInjector = RealIHomeTranslatorMembersInjector.create(managerProvider, bridgeProvider, commandRouterProvider, alarmProcessorProvider, timerProcessorProvider, radioProcessorProvider, respondCallbackProvider);
  }
  
  
  /**
   * Fills the translator's injected members from the cached providers, so repeated injections
   * share the same instances.
   */
  public void inject(RealIHomeTranslator receiver) {  
    realIHomeTranslatorMembersInjector.injectMembers(receiver);
  }
  
  
  public static final class Builder {
    private ServiceModule serviceModule;
    
    private HandlerModule handlerModule;
    
    private AppComponent component;
    
    private Builder() {  
    }
    
    
    /**
     * ServiceModule and AppComponent are required. HandlerModule has no setter, so a fresh
     * instance is always created here.
     */
    public ReceiverComponent build() {
      if (serviceModule == null) {
        throw new IllegalStateException(ServiceModule.class.getCanonicalName() + " must be set");
      }
      if (handlerModule == null) {
       this.handlerModule = new HandlerModule();
     }
      if (component == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerReceiverComponent(this);
    }
    
    
    public Builder setServiceModule(ServiceModule serviceModule) {
      this.serviceModule = Preconditions.checkNotNull(serviceModule);
      return this;
    }
    
    
    public Builder setComponent(AppComponent component) {
      this.component = Preconditions.checkNotNull(component);
      return this;
    }
  }
}
