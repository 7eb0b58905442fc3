/*
 * Handles one decoded packet on the handler's thread, posted by onData. A level-1 packet goes
 * straight to onRecvData. A level-2 request asks the listener for reply bytes and starts a delayed
 * reply. A level-2 response is matched against the nonce that the last request stored.
 */
package jp.lanlebex;

import java.util.Arrays;

import jp.co.zaltelio.sst.data.SstSecurityData;
import jp.co.zaltelio.sst.data.SstSecurityLv1Data;
import jp.co.zaltelio.sst.data.SstSecurityLv2Data;
import jp.lanlebex.SSAManager.RecvState;
import jp.lanlebex.SSAManager.SendState;

class ReceivedDataTask implements Runnable {
  final SSAManagerImpl owner;
  final SstSecurityData data;

  ReceivedDataTask(SSAManagerImpl owner, SstSecurityData data) {
    this.owner = owner;
    this.data = data;
  }

  @Override
  public void run() {
    // The states are checked again because they may have changed between onData and this task
    // running.
    if (owner.recvState != RecvState.Recording) {
      return;
    }
    if (owner.sendState != SendState.SendIdle &&
        owner.sendState != SendState.ResponseWaiting) {
      return;
    }

    // Only the two type values listed in isHandledType are processed; others are dropped silently.
    if (!owner.isHandledType(data.getType())) {
      return;
    }

    if (data instanceof SstSecurityLv1Data) {
      // The time feeds computeSendDelay, so a send starts no sooner than 800 ms after this packet.
      owner.lastReceiveTime = System.currentTimeMillis();
      if (owner.listener != null) {
        owner.listener.onRecvData(
            data.getId(),
            ((SstSecurityLv1Data) data).getData()
        );
      }
    } else if (data instanceof SstSecurityLv2Data) {
      owner.lastReceiveTime = System.currentTimeMillis();
      if (owner.listener == null) {
        return;
      }

      SstSecurityLv2Data lv2 = (SstSecurityLv2Data) data;
      switch (lv2.getFlag()) {
      case 0: // リクエスト
        // The sequence is drawn before the listener runs so the listener can tie its reply to it.
        // A null reply sends nothing, and a reply over 127 bytes fails canSend, which reports the
        // error.
        long sequence = owner.nextSequence();
        byte[] buffer = owner.listener.onRecvRequest(
            data.getId(), lv2.getData(), sequence);
        if (buffer != null && owner.canSend(buffer.length, true)) {
          new Thread(new DelayedResponseTask(owner, sequence, lv2,
              buffer)).start();
        }
        break;
      case 1: // レスポンス
        if (owner.pendingRequest == null) {
          return;
        }
        if (owner.recvState != RecvState.Recording) {
          return;
        }
        if (owner.sendState != SendState.ResponseWaiting) {
          return;
        }

        // A missing nonce or one differing from the stored request counts as unknown. That ends
        // the wait at SendIdle and goes to onRecvUnknownResponse rather than onRecvResponse.
        boolean known = true;
        if (lv2.getNonce() == null || !Arrays.equals(
            owner.pendingRequest, lv2.getNonce())) {
          known = false;
        }

        if (!known) {
          owner.updateSendState(SendState.SendIdle);
          owner.listener.onRecvUnknownResponse(data.getId(), lv2.getData());
        } else {
          if (owner.sendState != SendState.ResponseWaiting) {
            return;
          }
          if (owner.recvState != RecvState.Recording) {
            return;
          }

          owner.updateSendState(SendState.SendIdle);
          owner.listener.onRecvResponse(data.getId(), lv2.getData());
        }
        break;
      default:
      }
    }
  }
}
