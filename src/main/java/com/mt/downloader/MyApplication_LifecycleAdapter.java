/*
 * Forwards process lifecycle events to MyApplication, calling onMoveToForeground only for
 * ON_START; every other event does nothing.
 */
package com.mt.downloader;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Adapter for calling the lifecycle methods on {@link MyApplication}.
 */
public class MyApplication_LifecycleAdapter implements GeneratedAdapter {
  public final MyApplication mReceiver;

  public MyApplication_LifecycleAdapter(MyApplication receiver) {
    this.mReceiver = receiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
      boolean onAny, MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    // Calls flagged onAny are dropped, since the receiver has no handler for every event.
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_START) {
      // With no logger the call always runs; with one, it runs only if approveCall allows it.
      if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
        mReceiver.onMoveToForeground();
        return;
      }
    }
  }
}
