package jp.lanlebex;

import android.os.Handler;

/**
 * Base class whose methods only return empty defaults; SSAManagerImpl overrides each of them.
 * Obtain instances through sharedManager().
 */
public abstract class SSAManager {
    /**
     * 録音ステータス
     */
    public enum RecvState {
        RecvIdle,      // 停止・待機中
        Recording,     // 処理中
        /**
         * Recording is paused while this device plays audio, and incoming data is ignored until
         * the state leaves Sending.
         */
        Sending,       // 送信中
    }

    /**
     * 送信ステータス
     */
    public enum SendState {
        SendIdle,         // 停止・待機中
        DataSending,      // データ送信処理中
        RequestSending,   // リクエスト送信中
        ResponseSending,  // レスポンス送信中
        /**
         * A request went out and its nonce is kept. The manager counts as not sending here, so new
         * sends and incoming data are still accepted.
         */
        ResponseWaiting,  // レスポンス待ち
    }

    /**
     * SSAManager経由でAndroidアプリに渡される音声IOの状態を定義する
     */
    public interface SSAManagerListener {
        /**
         * 録音ステイタスが変化したタイミングで呼ばれる
         * @param state 現在の録音ステイタス
         */
        public void onChangeRecvState(RecvState state);

        /**
         * 送信ステータスが変化したタイミングで呼ばれる
         * @param state 現在の送信ステータス
         */
        public void onChangeSendState(SendState state);

        /**
         * データ受信時に呼ばれるコールバック
         * @param id パケットID
         * @param data 受信データ
         */
        public void onRecvData(int id, byte[] data);

        /**
         * リクエスト受信時に呼ばれるコールバック
         * @param id パケットID
         * @param data 受信データ
         * @param sequence シーケンスID
         * @return レスポンスデータ。nullを返した場合は何も送信しない
         */
        public byte[] onRecvRequest(int id, byte[] data, long sequence);

        /**
         * レスポンス受信時に呼ばれるコールバック
         * @param id パケットID
         * @param data 受信データ
         */
        public void onRecvResponse(int id, byte[] data);

        /**
         * 現在の要求に対するレスポンスではないレスポンス受信時に
         * 呼ばれるコールバック。
         * @param id パケットID
         * @param data 受信データ
         */
        public void onRecvUnknownResponse(int id, byte[] data);

        /**
         * 送信成功時に呼ばれるコールバック
         * @param sequence シーケンスID
         */
        public void onFinishSending(long sequence);

        /**
         * 送信に失敗した場合に呼ばれるコールバック
         * @param sequence シーケンスID
         * @param error SSAManagerError/サブクラス
         */
        public void onSendError(long sequence, SSAManagerError error);

        /**
         * 音声デコードに失敗した場合に呼ばれるコールバック
         * @param error SSAManagerError/サブクラス
         */
        public void onRecvDataError(SSAManagerError error);
    }

    /**
     * Every call returns the same instance, created by SSAManagerFactory on the first call.
     */
    public static SSAManager sharedManager() {
        return SSAManagerFactory.create();
    }

    /**
     * 現在のリスナを返す
     * @return
     */
    public SSAManagerListener getListener() {
        // These defaults report no listener, no handler and no state; the implementation returns
        // its stored values.
        return null;
    }

    /**
     * リスナを設定する
     * @param listener
     */
    public void setListener(SSAManagerListener listener) {
    }

    /**
     * マネージャのHandlerを取得する
     * @return handler
     */
    public Handler getHandler() {
        return null;
    }

    /**
     * リスナの呼び出しに使うHandlerを設定する。
     * 未指定の場合、リスナ設定時に呼び出し元のスレッドで
     * 内部的に生成する
     * @param handler
     */
    public void setHandler(Handler handler) {
    }

    /**
     * 録音ステータスを取得する
     * @return 録音ステータス
     */
    public RecvState getRecvState() {
        return null;
    }

    /**
     * 送信ステータスを取得する
     * @return 送信ステータス
     */
    public SendState getSendState() {
        return null;
    }

    /**
     * 録音を開始する
     */
    public void startRecord() {
    }

    /**
     * 録音を停止する
     */
    public void stopRecord() {
    }

    /**
     * 現在の音声IOの入力レベルを取得する
     * @return 音声入力レベル
     */
    public float audioInputLevel() {
        // Zero means no input level; SSAManagerImpl also returns 0 whenever it is not recording.
        return 0f;
    }

    /**
     * 現在のデータ送信をキャンセルする
     * @param sequence シーケンスID
     */
    public void cancelSend(long sequence) {
    }

    /**
     * データを送信する
     * @param id パケットID
     * @param data 送信データ
     * @param offset 送信データ配列開始位置
     * @param length 送信データバイト数（最大：127バイト）
     * @return 成功時はシーケンスID、失敗時は -1
     */
    public long sendData(int id, byte[] data, int offset, int length) {
        // -1 is the failure value. Real sequence IDs start at 1 and wrap back to 1, so they never
        // equal -1. Errors not tied to a send also use -1 in onSendError.
        return -1;
    }

    /**
     * リクエストを送信する
     * @param id パケットID
     * @param data 送信データ
     * @param offset 送信データ配列開始位置
     * @param length 送信データバイト数（最大：127バイト）
     * @return 成功時はシーケンスID、失敗時は -1
     */
    public long sendRequest(int id, byte[] data, int offset, int length) {
        // Unlike sendData, the implementation refuses this unless recording is active, because the
        // response has to be received.
        return -1;
    }

    /**
     * SSAManagerから送出されるエラーを表す
     */
    public static class SSAManagerError extends Exception {
        /**
         * Root of every error passed to onSendError and onRecvDataError; listeners can tell the
         * cases apart with instanceof on the subclasses.
         */
        public SSAManagerError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * 未知のエラー
     */
    public static class SSAErrorUnknown extends SSAManagerError {
        public SSAErrorUnknown(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * 内部エラー
     */
    public static class SSAErrorInternalError extends SSAManagerError {
        public SSAErrorInternalError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * 送信しようとした際にユーザデータが
     * サイズオーバーしていた
     */
    public static class SSAErrorOverflowUserData extends SSAManagerError {
        public SSAErrorOverflowUserData(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * 録音中以外の時に送信しようとした
     */
    public static class SSAErrorRecvStateIsNotRecording extends SSAManagerError {
        public SSAErrorRecvStateIsNotRecording(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * すでに送信処理中の状態で送信しようとした
     */
    public static class SSAErrorAlreadySending extends SSAManagerError {
        public SSAErrorAlreadySending(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * 送信がキャンセルされたことを示す
     */
    public static class SSAErrorSendIsCanceled extends SSAManagerError {
        public SSAErrorSendIsCanceled(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
