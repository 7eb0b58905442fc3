/*
 * Reports an interrupted playback wait on the handler's thread. The listener gets an internal
 * error for the sequence, and the stored request nonce is dropped. If that sequence is still
 * current, it is marked cancelled and its track released.
 */
package jp.lanlebex;

import jp.lanlebex.SSAManager.SSAErrorInternalError;

class InternalErrorTask implements Runnable {
  final SSAManagerImpl owner;
  final long sequence;
  final InterruptedException e;

  InternalErrorTask(SSAManagerImpl owner, long sequence, InterruptedException e) {
    this.owner = owner;
    this.sequence = sequence;
    this.e = e;
  }

  @Override
  public void run() {
    //notify error for internal.
    owner.listener.onSendError(sequence, new SSAErrorInternalError(
        e.getMessage(),
        e));
    owner.pendingRequest = null;
    if (owner.audioTrack != null &&
        owner.sendSequence == sequence) {
      owner.cancelledSequence = sequence;
      owner.audioTrack.pause();
      owner.audioTrack.stop();
      owner.audioTrack.release();
      owner.audioTrack = null;
    }
  }
}
