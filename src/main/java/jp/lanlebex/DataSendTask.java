/*
 * Worker thread started by sendData. It waits out the send delay, then checks again that nothing
 * else is sending and that its sequence was not cancelled meanwhile. Only then does it play the
 * level-1 packet as audio and let finishSendCycle settle both states.
 */
package jp.lanlebex;

import jp.co.zaltelio.sst.data.SstSecurityCodec;
import jp.co.zaltelio.sst.data.SstSecurityLv1Data;
import jp.lanlebex.SSAManager.RecvState;
import jp.lanlebex.SSAManager.SendState;

class DataSendTask implements Runnable {
  final SSAManagerImpl owner;
  final long sequence;
  final SstSecurityLv1Data data;

  DataSendTask(SSAManagerImpl owner, long sequence, SstSecurityLv1Data data) {
    this.owner = owner;
    this.sequence = sequence;
    this.data = data;
  }

  @Override
  public void run() {
    try {
      Thread.sleep(owner.computeSendDelay());
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    // Length 0 and the true flag leave only the busy check here, and canSend reports that failure
    // to the listener itself.
    if (!owner.canSend(0, true)) {
      return;
    }
    if (owner.cancelledSequence == sequence) {
      return;
    }
    owner.updateRecvState(RecvState.Sending);
    owner.updateSendState(SendState.DataSending);
    boolean success = owner.playAudio(sequence,
        SstSecurityCodec.serializeLv1(data)
    );
    owner.finishSendCycle(success);
  }
}
