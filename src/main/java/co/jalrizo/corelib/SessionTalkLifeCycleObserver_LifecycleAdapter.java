/*
 * Routes ON_STOP to the wrapped observer's onStop and ON_START to its onStart. The onAny pass
 * returns at once, and other events do nothing. When a MethodCallsLogger is given, a call goes
 * through only if approveCall accepts it.
 */
package co.jalrizo.corelib;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class SessionTalkLifeCycleObserver_LifecycleAdapter implements GeneratedAdapter {
  final SessionTalkLifeCycleObserver mReceiver;

  SessionTalkLifeCycleObserver_LifecycleAdapter(SessionTalkLifeCycleObserver receiver) {
    this.mReceiver = receiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
      MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    if (onAny) {
      return;
    }

    if (event == Lifecycle.Event.ON_STOP) {
      if (!hasLogger || logger.approveCall("onStop", 1)) {
        mReceiver.onStop();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_START) {
      if (!hasLogger || logger.approveCall("onStart", 1)) {
        mReceiver.onStart();
      }
      return;
    }
  }
}
