/*
 * Posted by reportSendError off the handler's thread; these errors carry no sequence, so -1 is
 * passed.
 */
package jp.lanlebex;

import jp.lanlebex.SSAManager.SSAManagerError;

class SendErrorTask implements Runnable {
  final SSAManagerImpl owner;
  final SSAManagerError error;

  SendErrorTask(SSAManagerImpl owner, SSAManagerError error) {
    this.owner = owner;
    this.error = error;
  }

  @Override
  public void run() {
    owner.listener.onSendError(-1, error);
  }
}
