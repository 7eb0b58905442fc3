/*
 * Links Unity to the SSAManager library. Init stores the target game object name, registers this
 * object as the shared manager's listener and starts recording, so Init must run before data is
 * received. SendData passes a string's bytes to the manager, and RecvData restarts recording.
 * Incoming data is decoded as UTF-8 and sent to the game object's CallFromLanleBex method, while
 * state changes are only logged.
 */
package net.talveren.unitywebview;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;

import jp.lanlebex.SSAManager;

class LanleBexManager implements SSAManager.SSAManagerListener {
	
	/**
	 * Static, so every instance shares one target and the latest Init call sets it. It stays null
	 * until Init runs, and onRecvData passes it to Unity unchecked.
	 */
	private static String gameObject_ = null;

	public void Init(String gameObject){

		Log.d ("LanleBex", "-- initialize LanleBex -------------------------------");
		gameObject_ = gameObject;
		SSAManager.sharedManager().setListener(this);
		SSAManager.sharedManager().startRecord();
	}

	public void SendData(String message){

		byte[] sendData = message.getBytes();
		// Sends the whole array: offset 0 and the full byte count, so "hi" sends 2 bytes.
		SSAManager.sharedManager().sendData(10, sendData, 0, sendData.length); // 送信ポイント, データ、データ開始位置、データ長

		Log.d ("LanleBex", "Send Data");
	}

	public void RecvData(){
		SSAManager.sharedManager().startRecord();

		Log.d ("LanleBex", "Recv Data");
	}

	@Override
	public void onChangeRecvState(SSAManager.RecvState s) {
		switch (s) {
			case RecvIdle: {
				Log.d ("LanleBex", "停止中");
				break;
			}
			case Recording: {
				Log.d ("LanleBex", "録音中");
				break;
			}
			case Sending: {
				Log.d ("LanleBex", "送信中");
				break;
			}
		}
	}

	@Override
	public void onChangeSendState(SSAManager.SendState s) {
		switch (s) {
			case SendIdle: {
				Log.d ("LanleBex", "停止中");
				break;
			}
			case DataSending: {
				Log.d ("LanleBex", "送信中 (Lv1)");
				break;
			}
			case RequestSending: {
				Log.d ("LanleBex", "送信中 (Lv2)");
				break;
			}
			case ResponseSending: {
				Log.d ("LanleBex", "応答送信中 (Lv2)");
				break;
			}
			case ResponseWaiting: {
				Log.d ("LanleBex", "応答待機中");
				break;
			}
		}
	}

	@Override
	public void onSendError(long lSendID, SSAManager.SSAManagerError e) {
		// not implemented
	}

	@Override
	public void onFinishSending(long lSendID) {
		// not implemented
	}

	@Override
	public void onRecvData(int sid, byte[] data) {
		try {
			// Java always supports UTF-8, so in practice the catch below is never reached.
			String unityMessage = new String(data, "UTF-8");
			UnityPlayer.UnitySendMessage(gameObject_, "CallFromLanleBex", unityMessage);
			
			Log.d ("SSTocuh", "------------------------------------------");
			Log.d ("SSTocuh",unityMessage);
		} catch (UnsupportedEncodingException e) {
		    e.printStackTrace();
		}
	}

	@Override
	public void onRecvUnknownResponse(int sid, byte[] data) {
		// not implemented
	}

	@Override
	public void onRecvDataError(SSAManager.SSAManagerError e) {
		// not implemented
	}

	@Override
	public byte[] onRecvRequest(int sid, byte[] request, long lSendID) {
		// Returns the request array itself as the response, unchanged.
		return request;	// そのまま返す
	}

	@Override
	public void onRecvResponse(int sid, byte[] response) {
		// not implemented
	}
}
