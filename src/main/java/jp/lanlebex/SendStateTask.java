/*
 * Posted by updateSendState when it is called off the handler's thread, to report the new state
 * there.
 */
package jp.lanlebex;

import jp.lanlebex.SSAManager.SendState;

class SendStateTask implements Runnable {
  final SSAManagerImpl owner;
  final SendState state;

  SendStateTask(SSAManagerImpl owner, SendState state) {
    this.owner = owner;
    this.state = state;
  }

  @Override
  public void run() {
    owner.listener.onChangeSendState(state);
  }
}
