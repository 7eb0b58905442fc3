/*
 * Implements the manager on Android: a decoder records and calls back with levels, packets and
 * errors, while each send is turned into samples and played through an AudioTrack from a worker
 * thread. The two state fields change through updateRecvState and updateSendState. These call the
 * listener directly on the handler's looper thread and post a task from other threads. So a
 * handler must exist first, made by setListener or given by setHandler. The sequence number,
 * cancel mark and track are shared by cancelSend and playAudio under the object's lock.
 */
package jp.lanlebex;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;

import java.util.Arrays;

import jp.co.zaltelio.sst.AudioDecoder;
import jp.co.zaltelio.sst.AudioDecoderFactory;
import jp.co.zaltelio.sst.DefaultAudioDecoderFactory;
import jp.co.zaltelio.sst.SSTAudioGenerator;
import jp.co.zaltelio.sst.data.SstSecurityData;
import jp.co.zaltelio.sst.data.SstSecurityLv1Data;
import jp.co.zaltelio.sst.data.SstSecurityLv2Data;

/**
 * SSAManagerのAndroid上での実装クラス
 */
public class SSAManagerImpl extends SSAManager
  implements AudioDecoder.DecoderListener
{
  /** 録音エンジンのファクトリ */
  private AudioDecoderFactory recorderFactory = new DefaultAudioDecoderFactory();
  /** 録音エンジン */
  AudioDecoder recorder;
  /** 再生・送信エンジン */
  AudioTrack audioTrack;

  /** 録音状態 */
  RecvState recvState = RecvState.RecvIdle;
  /** 送信状態 */
  SendState sendState = SendState.SendIdle;
  /** 音声IO/イベントリスナ */
  SSAManagerListener listener;
  /** 音声IO/イベントリスナを呼び出すHandler */
  private Handler handler;
  /** 音声入力レベル(０or０以外の場合は変化のあったタイミングで更新) */
  float inputLevel = 0;

  /** 現在のシーケンス */
  long sendSequence;
  /** キャンセルされたシーケンス */
  long cancelledSequence;
  /** リクエスト応答のためのナンス */
  byte[] pendingRequest;
  /** シーケンスID採番用 */
  final long nextSequence() {
    // Numbers start at 1 since the field starts at 0, and they wrap back to 1 after
    // Long.MAX_VALUE. So no sequence is 0 or negative, leaving -1 free to mean failure to send
    // callers.
    if (sendSequence >= Long.MAX_VALUE) {
      sendSequence = 1;
    } else {
      sendSequence++;
    }
    return sendSequence;
  }
  /** 最後にデータを受信した時刻 */
  long lastReceiveTime;
  /** 送信開始までの待ち時間(最小50ミリ秒) */
  final long computeSendDelay() {
    // Sends wait until 800 ms after the last received packet, but at least 50 ms. A packet 300 ms
    // ago gives 500, one 2 s ago gives 50, and with nothing received yet lastReceiveTime is 0,
    // which also gives 50.
    long ms = lastReceiveTime + 800 - System.currentTimeMillis();
    return (ms > 50) ? ms : 50;
  }

  @Override
  public void onProgress(float level) {
    // Keeps the latest decoder level for audioInputLevel to read.
    if (inputLevel != level) {
      inputLevel = level;
    }
  }
  @Override
  public void onError(AudioDecoder.DecoderException exception) {
    // An error while recording or sending stops recording and cancels the current sequence. It
    // then reports the error, directly on the handler's thread or through RecvDataErrorTask.
    if (recvState != RecvState.RecvIdle) {
      stopRecord();
      cancelSend(sendSequence);
      if (listener != null) {
        if (Thread.currentThread().equals(handler.getLooper().getThread())) {
          listener.onRecvDataError(new SSAErrorUnknown(
            exception.getMessage(),
            exception
          ));
        } else {
          getHandler().post(new RecvDataErrorTask(this, exception));
        }
      }
    }
  }
  @Override
  public void onData(byte[] rawData, SstSecurityData securityData) {
    // Packets are kept only while recording and either idle or awaiting a response, the same test
    // ReceivedDataTask repeats on the handler.
    if (recvState != RecvState.Recording) {
      return;
    }
    if (sendState != SendState.SendIdle &&
      sendState != SendState.ResponseWaiting) {
      return;
    }
    getHandler().post(new ReceivedDataTask(this, securityData));
  }

  /**
   * 現在の音声入力レベルを返す
   */
  @Override
  public float audioInputLevel() {
    // Outside Recording the stored level is reset to 0, so a stale value is not returned while
    // sending or idle.
    switch (recvState) {
      case Recording:
        break;
      case Sending:
      case RecvIdle:
        inputLevel = 0f;
        break;
    }
    return inputLevel;
  }
  /**
   * 送信処理をキャンセルする
   * @param sequence キャンセル対象のシーケンスID
   */
  @Override
  public synchronized void cancelSend(long sequence) {
    // The nonce is dropped even for a sequence that is not current, so any later response is
    // ignored in ReceivedDataTask.
    pendingRequest = null;
    // Only the current sequence is marked cancelled and has its audio stopped. playAudio notices
    // the mark at its next 100 ms check. The lock keeps this out of playAudio except while it
    // waits, so the track is never released between the worker's uses of it.
    if (sendSequence == sequence) {
      cancelledSequence = sequence;
      if (audioTrack != null) {
        audioTrack.pause();
        audioTrack.stop();
        audioTrack.release();
        audioTrack = null;
      }
    }
    // The state reset is posted for every call, current sequence or not, and runs later on the
    // handler's thread.
    getHandler().post(new CancelSendTask(this));
  }
  /**
   * マネージャのHandlerを取得する
   * @return handler
   */
  @Override
  public Handler getHandler() {
    return handler;
  }
  /**
   * 現在のリスナを返す
   * @return
   */
  @Override
  public SSAManagerListener getListener() {
    return listener;
  }
  /**
   * 録音ステータスを取得する
   * @return 録音ステータス
   */
  @Override
  public RecvState getRecvState() {
    return recvState;
  }
  /**
   * 送信ステータスを取得する
   * @return 送信ステータス
   */
  @Override
  public SendState getSendState() {
    return sendState;
  }
  /**
   * データを送信する
   * @param id パケットID
   * @param data 送信データ
   * @param offset 送信データ配列開始位置
   * @param length 送信データバイト数（最大：127バイト）
   * @return 成功時はシーケンスID、失敗時は -1
   */
  @Override
  public long sendData(int id, byte[] data, int offset, int length) {
    // Each failed check is reported to the listener by canSend before -1 comes back.
    if (!canSend(length, true)) {
      return -1;
    }

    SstSecurityLv1Data pkData = new SstSecurityLv1Data(id,
      Arrays.copyOfRange(data, offset, offset + length));
    // The number is returned before the worker plays anything, so the caller can cancelSend it
    // during the send delay.
    long sequence = nextSequence();
    new Thread(new DataSendTask(this,
      sequence, pkData)).start();
    return sequence;
  }
  /**
   * リクエストを送信する
   * @param id パケットID
   * @param data 送信データ
   * @param offset 送信データ配列開始位置
   * @param length 送信データバイト数（最大：127バイト）
   * @return 成功時はシーケンスID、失敗時は -1
   */
  @Override
  public long sendRequest(int id, byte[] data, int offset, int length) {
    // The false flag makes requests, unlike data, require active recording.
    if (!canSend(length, false)) {
      return -1;
    }
    // Clearing the old nonce makes responses to an earlier request ignored until RequestSendTask
    // stores the new one.
    pendingRequest = null;
    SstSecurityLv2Data pkData = new SstSecurityLv2Data(
      id, 0, Arrays.copyOfRange(data, offset, offset + length));
    long sequence = nextSequence();
    new Thread(new RequestSendTask(this,
      sequence, pkData)).start();
    return sequence;
  }
  /**
   * リスナの呼び出しに使うHandlerを設定する。
   * 未指定の場合、リスナ設定時に呼び出し元のスレッドで
   * 内部的に生成する
   * @param handler
   */
  @Override
  public void setHandler(Handler handler) {
    this.handler = handler;
  }
  /**
   * 音声IOイベントリスナのプロパティを設定する
   * @param listener
   */
  @Override
  public void setListener(SSAManagerListener listener) {
    this.listener = listener;
    // With no handler set, one is made on the calling thread, so that thread needs a looper or the
    // Handler constructor throws.
    if (handler == null) {
      handler = new Handler();
    }
  }
  /**
   * 録音を開始する
   */
  @Override
  public void startRecord() {
    // Only an idle manager starts; a recorder is made once and kept across starts.
    if (recvState != RecvState.RecvIdle) {
      return;
    }
    if (recorder == null) {
      recorder = recorderFactory.create();
      recorder.setListener(this);
    }
    if (recorder.start(handler, -1, -1)) {
      updateRecvState(RecvState.Recording);
      return;
    }

    // A failed start is retried once after a stop; if that fails too, the recorder is discarded so
    // the next call builds a fresh one.
    recorder.stop();
    if (recorder.start(handler, -1, -1)) {
      updateRecvState(RecvState.Recording);
      return;
    }

    if (recorder != null) {
      recorder.stop();
      recorder.setListener(null);
      recorder = null;
    }
    updateRecvState(RecvState.RecvIdle);
  }
  /**
   * 録音を停止する
   */
  @Override
  public void stopRecord() {
    if (recvState == RecvState.RecvIdle) {
      return;
    }
    if (recorder != null) {
      // The recorder is discarded, not just stopped, and detached from this manager; startRecord
      // makes a new one.
      recorder.stop();
      recorder.setListener(null);
      recorder = null;
    }
    updateRecvState(RecvState.RecvIdle);
  }
  /** 録音ステータスを更新する際にリスナ通知も行う */
  void updateRecvState(RecvState state) {
    // Repeats are not reported. The listener runs at once on the handler's looper thread, and
    // RecvStateTask posts it from any other thread.
    if (state == recvState) {
      return;
    }

    recvState = state;
    if (listener != null) {
      if (Thread.currentThread().equals(handler.getLooper().getThread())) {
        listener.onChangeRecvState(state);
      } else {
        getHandler().post(new RecvStateTask(this, state));
      }
    }
  }
  /** 送信ステータスを更新する際にリスナ通知も行う */
  void updateSendState(SendState state) {
    if (state == sendState) {
      return;
    }
    sendState = state;
    if (listener != null) {
      if (Thread.currentThread().equals(handler.getLooper().getThread())) {
        listener.onChangeSendState(state);
      } else {
        getHandler().post(new SendStateTask(this, state));
      }
    }
  }
  /** エラーが発生したときに呼ばれる */
  private void reportSendError(SSAManagerError error) {
    // These errors come from canSend and carry no sequence, hence -1.
    if (listener != null) {
      if (Thread.currentThread().equals(handler.getLooper().getThread())) {
        listener.onSendError(-1, error);
      } else {
        getHandler().post(new SendErrorTask(this, error));
      }
    }
  }
  /**
   * 送信後の処理を行う。録音状態の切り替え、リスナ通知など
   * @param succeeded 送信の成否
   */
  void finishSendCycle(boolean succeeded) {
    // After a completed send, recording resumes if the recorder still runs, else the manager goes
    // idle. A request then waits for its response, while other sends return to SendIdle. On
    // failure, or if the receive state has already left Sending, only the send state resets.
    if (succeeded && recvState == RecvState.Sending) {
      RecvState recvst = RecvState.RecvIdle;
      if (recorder != null && recorder.isRunning()) {
        recvst = RecvState.Recording;
      }
      updateRecvState(recvst);

      SendState sendst = SendState.SendIdle;
      if (sendState == SendState.RequestSending) {
        sendst = SendState.ResponseWaiting;
      }
      updateSendState(sendst);
    } else {
      updateSendState(SendState.SendIdle);
    }
  }
  /** 送信処理中かどうか判断する */
  public boolean isSending() {
    // ResponseWaiting is not busy, so another send may start while a response is awaited.
    return
      (recvState == RecvState.Sending) ||
        (sendState != SendState.SendIdle && sendState != SendState.ResponseWaiting);
  }
  /**
   * 受信データの種別が処理対象かどうかを判定する
   * @param type 受信データの種別
   */
  boolean isHandledType(int type) {
    switch (type) {
      case 6:
      case 7:
        return true;
      default:
        return false;
    }
  }
  /**
   * ユーザへのデータを送信できる状態かどうかを判定する。録音状態や送信状態などを参照して判定する。
   * 送信できない場合はエラーを通知する
   * @param length ユーザデータ長
   * @param isLv1DataSending trueの場合、録音状態の判定を行わない
   * @return true - 送信可、false - 送信不可
   */
  boolean canSend(int length, boolean isLv1DataSending) {
    // All checks run, and each failure is reported on its own. For example, a 200-byte request
    // while idle reports both not-recording and overflow, then returns false.
    boolean canSend = true;
    if (!isLv1DataSending && recvState != RecvState.Recording) {
      Throwable e = new Throwable("Receive state is not recording.");
      reportSendError(new SSAErrorRecvStateIsNotRecording(e.getMessage(), e));
      canSend = false;
    }
    if (isSending()) {
      Throwable e = new Throwable("Send state is sending now.");
      reportSendError(new SSAErrorAlreadySending(e.getMessage(), e));
      canSend = false;
    }
    // 127 bytes passes; 128 fails.
    if (length > 127) {
      Throwable e = new Throwable("User data length is too long.");
      reportSendError(new SSAErrorOverflowUserData(e.getMessage(), e));
      canSend = false;
    }
    return canSend;
  }
  /**
   * 送信用サンプルバッファの生成・送信を行う
   * @param sequence シーケンスID
   * @param serialized 送信データ
   * @return true  - 送信完了した
   * @return false - 送信途中でキャンセルされたなど、完了しなかった
   */
  synchronized boolean playAudio(long sequence, byte[] serialized) {
    SSTAudioGenerator generator = new SSTAudioGenerator();
    short[] sampledPacket = generator.generate(serialized, 44100);
    // processSilence(ms) * sampleRate(Hz) / msPerSec(ms)
    int silenceLength = 44100 * 100 / 1000;
    // At 44100 Hz the 100 ms lead is 4410 zero samples, so a 44100-sample packet gives gen 48510
    // samples.
    short[] gen = new short[silenceLength + sampledPacket.length];
    int bufferSize;
    // Sizes are in bytes and 16-bit mono takes 2 per sample, so gen.length*2 is the least that
    // holds all of gen. One device model gets gen.length*4 directly. Others get four times the
    // platform minimum, raised to that floor if smaller.
    if (Build.MODEL.equals("Galaxy Nexus")) {
      bufferSize = gen.length * 4;
    } else {
      bufferSize = AudioTrack.getMinBufferSize(44100,
        AudioFormat.CHANNEL_CONFIGURATION_MONO,
        AudioFormat.ENCODING_PCM_16BIT) * 4;
      if (bufferSize < gen.length * 2) {
        bufferSize = gen.length * 2;
      }
    }
    // A static track needs the whole clip written before play, so the write comes first.
    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
      AudioFormat.CHANNEL_CONFIGURATION_MONO,
      AudioFormat.ENCODING_PCM_16BIT, bufferSize,
      AudioTrack.MODE_STATIC);

    Arrays.fill(gen, 0, silenceLength, (short) 0);
    System.arraycopy(sampledPacket, 0, gen, silenceLength, sampledPacket.length);
    audioTrack.write(gen, 0, gen.length);

    // A cancel arriving after the task's own check but before this lock was taken ends here
    // without sound.
    if (cancelledSequence == sequence) { // シーケンスがキャンセル対象かどうか判断する
      audioTrack.stop();
      audioTrack.release();
      audioTrack = null;
      return false;
    } else {
      audioTrack.play();
      try {
        // 再生時間に0.5秒の余裕を加える
        long roomTime = 500;
        // Clip length plus 500 ms: 48510 samples give 48510*1000/44100 = 1100 ms, so 1600 ms.
        long wait = gen.length * 1000L / 44100 + roomTime;
        if (wait <= 0) { // 安全のために即時かそれに準ずる値として10ミリ秒とする
          wait = 10;
        }
        long safetyTtl = System.currentTimeMillis() + wait;
        for (;;) {
          long now = System.currentTimeMillis();
          if (safetyTtl < now) {
            break;
          }
          // Within 100 ms of the deadline the exact remainder is slept once. A remainder of 0
          // becomes 1 because wait(0) would have no time limit.
          if (safetyTtl <= 100 + now) {
            long sleep = safetyTtl - now;
            if (sleep <= 0) { // 0以下の場合は1ミリ秒とする
              sleep = 1;
            }
            wait(sleep);
            break;
          }
          // Longer waits sleep in 100 ms steps, each a wait() that lets cancelSend in. The loop
          // continues only while still Sending and not cancelled; otherwise the track is released
          // and the send reports failure.
          if (wait > 100) {
            // 0.1秒ごとにキャンセル判定をする
            wait -= 100;
            wait(100);
            // キャンセルされたシーケンスなのかどうか
            if (recvState == RecvState.Sending && cancelledSequence != sequence) {
              continue;
            }
            if (audioTrack != null) {
              audioTrack.stop();
              audioTrack.release();
              audioTrack = null;
            }
            return false;
          }
          // Reached when the countdown in wait is down to 100 or less; that last stretch is slept
          // in one call.
          wait(wait);
          break;
        }

        // キャンセルを受けたかどうかを再判定
        if (sequence == sendSequence && audioTrack != null) {
          audioTrack.stop();
          audioTrack.release();
          audioTrack = null;
          if (listener != null) {
            // This is posted before finishSendCycle posts its state changes, so onFinishSending
            // reaches the listener ahead of them.
            getHandler().post(new FinishSendingTask(this, sequence));
          }
          return true;
        }
        return false;
      } catch (InterruptedException e) {
        // InternalErrorTask reports the interruption and releases the track if this sequence is
        // still current.
        e.printStackTrace();
        if (listener != null) {
          getHandler().post(new InternalErrorTask(this, sequence, e));
        }
        return false;
      }
    }
  }
}
