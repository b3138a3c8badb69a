/*
 * Forwards each incoming push message to the application's invites helper, using the application
 * context. When the application supplies no helper, the message is dropped.
 */
package com.mobile.bizo.videolibrary;

import app.invite.InvitesHelper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private final static String logTag = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Get our application object
        VideoLibraryApp application = (VideoLibraryApp) getApplication();
        // Get invite helper
        InvitesHelper invitesHelper = application.getInvitesHelper();
        if (invitesHelper != null) {
            // Pass message to invites
            invitesHelper.onMessageReceived(getApplicationContext(), remoteMessage);
        }
    }
}
