/*
 * Asks the ShareVideoService of each known player app for a video path. The constructor binds to
 * every package, and each connection, once connected, sends a request tagged with its own id and
 * with replyMessenger as the reply target. The handler keeps the first non-null path, notifies the
 * listener once and unbinds the connection stored under the reply's id. unbindAll unbinds every
 * stored connection and nulls the context, after which new requests and unbinds do nothing.
 * Replies are handled on the looper of the thread that constructed the obtainer.
 */
package com.mobile.bizo.videolibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.mobile.bizo.common.Log;

import java.util.HashMap;
import java.util.Map;

public class ShareVideoObtainer {
    protected Context context;
    protected String videoPath;
    protected VideoObtainedListener listener;

    /**
     * Holds each bound connection under the id sent in its request until the reply carrying that
     * id removes it.
     */
    protected Map<Integer, ServiceConnection> pendingConnections = new HashMap<Integer, ServiceConnection>();
    /**
     * Starts at 0 and increases once per bind, so ids are distinct within one obtainer.
     */
    protected int nextRequestId;

    protected Messenger replyMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // reply carrying the video path
                case ShareVideoService.MSG_SHARE_RESULT:
                    String path = null;
                    // With no data bundle the id stays -1; no connection is stored under -1, so
                    // the removal yields null and unbindService ignores it.
                    int msgId = -1;
                    if (msg.getData() != null) {
                        path = msg.getData().getString("videoPath");
                        msgId = msg.getData().getInt("id");
                    }

                    // Only the first path is kept and reported; later replies still unbind their
                    // connections.
                    if (videoPath == null && path != null) {
                        videoPath = path;

                        if (listener != null)
                            listener.onVideoObtained(ShareVideoObtainer.this, videoPath);
                    }

                    ServiceConnection sc = pendingConnections.remove(msgId);
                    unbindService(sc);

                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    });

    public ShareVideoObtainer(Context context, VideoObtainedListener listener) {
        this.context = context;
        this.listener = listener;

        // One bind attempt per PlayerApp value, each tried independently.
        for (PlayerControllerView.PlayerApp playerApp : PlayerControllerView.PlayerApp.values()) {
            bindToPackage(playerApp.packageName);
        }
    }

    protected void bindToPackage(String packageName) {
        if (context == null)
            return;

        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName(packageName, "com.mobile.bizo.videolibrary.ShareVideoService"));
        // Captured as final so the connection sends the same id under which it is stored below.
        final int requestId = nextRequestId++;

        final ServiceConnection serviceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after unbindAll sends no request.
                if (context == null)
                    return;

                Messenger srvMessenger = new Messenger(service);
                // request for the video path
                Message request = Message.obtain(null, ShareVideoService.MSG_SHARE_VIDEO);

                Bundle data = new Bundle();
                data.putString("dstPackage", context.getPackageName());
                data.putInt("id", requestId);

                request.setData(data);
                request.replyTo = replyMessenger;

                try {
                    srvMessenger.send(request);
                } catch (RemoteException e) {
                    Log.e("ShareVideoFirstLaunchObtainer", "get video exception ", e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        try {
            boolean bound = context.bindService(serviceIntent, serviceConn,
                    Context.BIND_AUTO_CREATE);
            // A failed bind still registers the connection, so it is unbound at once. A bound one
            // is stored under the id sent with its request, so the reply's id finds it again and
            // unbindAll reaches it also before it is connected.
            if (!bound) {
                unbindService(serviceConn);
            } else {
                pendingConnections.put(requestId, serviceConn);
            }
        } catch (SecurityException e) {
            // A connection refused with SecurityException is neither stored nor unbound.
            Log.e("ShareVideoFirstLaunchObtainer", "bind exception", e);
        }
    }

    public void unbindAll() {
        for (ServiceConnection sc : pendingConnections.values()) {
            unbindService(sc);
        }

        context = null;
    }

    protected void unbindService(ServiceConnection serviceConnection) {
        if (context != null && serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
    }

    /**
     * Null until the first reply with a path arrives.
     */
    public String getVideoPath() {
        return videoPath;
    }

    public interface VideoObtainedListener {
        void onVideoObtained(ShareVideoObtainer obtainer, String videoPath);
    }
}
