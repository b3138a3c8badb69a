/*
 * Bound service that answers share requests over a Messenger: a MSG_SHARE_VIDEO message naming a
 * destination package gets a MSG_SHARE_RESULT reply carrying the video path AppLaunchHelper cached
 * for that package, with the request id echoed back.
 */
package com.mobile.bizo.videolibrary;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.mobile.bizo.common.Log;

public class ShareVideoService extends Service {
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_SHARE_VIDEO:
					String dstPackage = null;
					int id = -1;
					if(msg.getData() != null) {
						dstPackage = msg.getData().getString(EXTRA_DST_PACKAGE);
						id = msg.getData().getInt(EXTRA_ID);
					}

					Messenger replyTo = msg.replyTo;

					// Without a reply messenger there is nowhere to answer, so the request is
					// dropped.
					if(replyTo == null)
						return;

					String videoPath = null;
					if(dstPackage != null) {
						// The cached path is cleared right after reading, so each path is handed
						// to one request; a missing package leaves the path null in the reply.
						videoPath = AppLaunchHelper.getCachedPath(getApplicationContext(), dstPackage);
						AppLaunchHelper.clearPath(getApplicationContext(), dstPackage);
					}

					Message answer = Message.obtain(null, MSG_SHARE_RESULT);
					Bundle answerData = new Bundle();
					answerData.putString(EXTRA_VIDEO_PATH, videoPath);
					// The id lets the caller match the reply to its request; it stays -1 when the
					// message had no data.
					answerData.putInt(EXTRA_ID, id);
					answer.setData(answerData);

					try {
						// A failed send is only logged.
						replyTo.send(answer);
					} catch(RemoteException e) {
						Log.e("ShareVideoService", "send reply exception", e);
					}

					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	final Messenger messenger = new Messenger(new IncomingHandler());

	public static final int MSG_SHARE_VIDEO = 1;	
	public static final int MSG_SHARE_RESULT = 2;

	public static final String EXTRA_DST_PACKAGE = "dstPackage";
	public static final String EXTRA_VIDEO_PATH = "videoPath";
	public static final String EXTRA_ID = "id";

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}
}
