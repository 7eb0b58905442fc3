/*
 * Delivers a decoder failure to the listener on the handler's thread as an unknown error keeping
 * the decoder's message and cause.
 */
package jp.lanlebex;

import jp.co.zaltelio.sst.AudioDecoder;
import jp.lanlebex.SSAManager.SSAErrorUnknown;

class RecvDataErrorTask implements Runnable {
  final SSAManagerImpl owner;
  final AudioDecoder.DecoderException error;

  RecvDataErrorTask(SSAManagerImpl owner, AudioDecoder.DecoderException error) {
    this.owner = owner;
    this.error = error;
  }

  @Override
  public void run() {
    owner.listener.onRecvDataError(new SSAErrorUnknown(
        error.getMessage(),
        error
    ));
  }
}
