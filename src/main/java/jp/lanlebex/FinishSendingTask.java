/*
 * Posted by playAudio after a completed send, so the listener hears of it on the handler's thread.
 */
package jp.lanlebex;

class FinishSendingTask implements Runnable {
  final SSAManagerImpl owner;
  final long sequence;

  FinishSendingTask(SSAManagerImpl owner, long sequence) {
    this.owner = owner;
    this.sequence = sequence;
  }

  @Override
  public void run() {
    owner.listener.onFinishSending(sequence);
  }
}
