/*
 * Posted by updateRecvState when it is called off the handler's thread, to report the new state
 * there.
 */
package jp.lanlebex;

import jp.lanlebex.SSAManager.RecvState;

class RecvStateTask implements Runnable {
  final SSAManagerImpl owner;
  final RecvState state;

  RecvStateTask(SSAManagerImpl owner, RecvState state) {
    this.owner = owner;
    this.state = state;
  }

  @Override
  public void run() {
    owner.listener.onChangeRecvState(state);
  }
}
