/*
 * Runs on the manager's handler after a cancel and puts both states back to rest.
 */
package jp.lanlebex;

import jp.lanlebex.SSAManager.RecvState;
import jp.lanlebex.SSAManager.SendState;

class CancelSendTask implements Runnable {
  final SSAManagerImpl owner;

  CancelSendTask(SSAManagerImpl owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    // Only a send in progress moves the receive state, back to Recording if the recorder still
    // runs, else to RecvIdle.
    if (owner.recvState == RecvState.Sending) {
      RecvState recvst = RecvState.RecvIdle;
      if (owner.recorder != null && owner.recorder.isRunning()) {
        recvst = RecvState.Recording;
      }
      owner.updateRecvState(recvst);
    }

    owner.updateSendState(SendState.SendIdle);
  }
}
