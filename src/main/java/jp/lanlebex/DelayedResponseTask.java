/*
 * Thread started by ReceivedDataTask when a request arrives. It pauses, then sends the listener's
 * reply bytes as a level-2 packet built from the received request. It does this only while
 * recording still holds and the sequence is uncancelled, and finishSendCycle then settles the
 * states.
 */
package jp.lanlebex;

import jp.co.zaltelio.sst.data.SstSecurityCodec;
import jp.co.zaltelio.sst.data.SstSecurityLv2Data;
import jp.lanlebex.SSAManager.RecvState;
import jp.lanlebex.SSAManager.SendState;

class DelayedResponseTask implements Runnable {
  final SSAManagerImpl owner;
  final long sequence;
  final SstSecurityLv2Data data;
  final byte[] buffer;

  DelayedResponseTask(SSAManagerImpl owner, long sequence,
      SstSecurityLv2Data data, byte[] buffer) {
    this.owner = owner;
    this.sequence = sequence;
    this.data = data;
    this.buffer = buffer;
  }

  @Override
  public void run() {
    // レスポンスに若干時間を置く
    try {
      Thread.sleep(800);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    // A stopped recorder or another send under way during the pause drops the reply with no
    // callback.
    if (owner.recvState != RecvState.Recording) {
      return;
    }
    // A cancel during the pause drops the reply, as it does for data and request sends.
    if (owner.cancelledSequence == sequence) {
      return;
    }
    owner.updateRecvState(RecvState.Sending);
    owner.updateSendState(SendState.ResponseSending);
    SstSecurityLv2Data lv2Data =
        data.withData(buffer);
    boolean success = owner.playAudio(
        sequence, SstSecurityCodec.serializeLv2(lv2Data)
    );
    owner.finishSendCycle(success);
  }
}
