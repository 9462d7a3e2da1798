/*
 * Supplies TimerProcessor instances for dependency injection. The constructor and create hold a
 * module and two providers. provide asks the module for a new processor with the providers'
 * current values and rejects a null result.
 */
package com.actions.ihome.module;

import com.actions.ihome.CustomCommandSender;
import com.actions.ihome.GlobalStatusManager;
import com.actions.ihome.processor.TimerProcessor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory that builds a TimerProcessor through HandlerModule.provideTimerProcessor,
 * fetching both dependencies from their providers on every get().
 */
public final class TimerProcessorFactory implements Factory<TimerProcessor> {
  private final HandlerModule module;

  private final Provider<CustomCommandSender> managerProvider;

  private final Provider<GlobalStatusManager> receiverProvider;

  public TimerProcessorFactory(
      HandlerModule module,
      Provider<CustomCommandSender> managerProvider,
      Provider<GlobalStatusManager> receiverProvider) {
    // These asserts only run when the JVM enables assertions. Otherwise a null argument is stored
    // and fails later, when provide() dereferences it.
    assert module != null;
    this.module = module;
    assert managerProvider != null;
    this.managerProvider = managerProvider;
    assert receiverProvider != null;
    this.receiverProvider = receiverProvider;
  }

  @Override
  public TimerProcessor get() {
    return provide();
  }

  /**
   * Both providers are queried before the module method runs. A null return makes checkNotNull
   * throw a NullPointerException carrying the given message.
   */
  public TimerProcessor provide() {
    return Preconditions.checkNotNull(
        module.provideTimerProcessor(managerProvider.get(), receiverProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point that does the same as the constructor but returns the Factory interface
   * type.
   */
  public static Factory<TimerProcessor> create(
      HandlerModule module,
      Provider<CustomCommandSender> managerProvider,
      Provider<GlobalStatusManager> receiverProvider) {
    return new TimerProcessorFactory(module, managerProvider, receiverProvider);
  }
}
