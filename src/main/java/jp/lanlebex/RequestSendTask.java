/*
 * Worker thread started by sendRequest. After the send delay it checks that recording is active
 * and nothing else is sending. It also checks that the sequence was not cancelled. It then stores
 * the request nonce, plays the level-2 packet and lets finishSendCycle move to waiting for a
 * response.
 */
package jp.lanlebex;

import jp.co.zaltelio.sst.data.SstSecurityCodec;
import jp.co.zaltelio.sst.data.SstSecurityLv2Data;
import jp.lanlebex.SSAManager.RecvState;
import jp.lanlebex.SSAManager.SendState;

class RequestSendTask implements Runnable {
  final SSAManagerImpl owner;
  final long sequence;
  final SstSecurityLv2Data data;

  RequestSendTask(SSAManagerImpl owner, long sequence, SstSecurityLv2Data data) {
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
    // The false flag makes recording a requirement, so a stop during the delay ends the send with
    // an error report.
    if (!owner.canSend(0, false)) {
      return;
    }
    if (owner.cancelledSequence == sequence) {
      return;
    }
    // Stored before playing so a response can be matched in ReceivedDataTask; cancelSend and
    // InternalErrorTask clear it.
    owner.pendingRequest = data.getNonce();
    owner.updateRecvState(RecvState.Sending);
    owner.updateSendState(SendState.RequestSending);
    boolean success = owner.playAudio(sequence,
        SstSecurityCodec.serializeLv2(data)
    );
    owner.finishSendCycle(success);
  }
}
