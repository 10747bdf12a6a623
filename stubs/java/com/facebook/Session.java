// Stand-in for the Facebook SDK's Session: nobody is signed in, so opening the active session fails
// (CLOSED_LOGIN_FAILED) without any network or login screen. Test hook: a test signs a user in with
// Session.setActiveSession(new Session(graphUser)); that session is opened and me-requests made
// with it answer with that GraphUser.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Session {
    private static Session activeSession;

    private SessionState state;
    GraphUser user;

    /** Stand-in only, for tests: an opened session signed in as the given user. */
    public Session(GraphUser user) {
        this.state = SessionState.OPENED;
        this.user = user;
    }

    private Session() {
        this.state = SessionState.CREATED;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** Never null: without a session set, a new not-opened one becomes the active session. */
    public static synchronized Session getActiveSession() {
        // The SDK gives null when none is set; this stub creates one.
        if (activeSession == null) {
            activeSession = new Session();
        }
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * An opened active session is reported as OPENED; otherwise the login cannot happen here and
     * the session ends CLOSED_LOGIN_FAILED. The callback runs later on the main thread.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            final StatusCallback callback) {
        final Session session = getActiveSession();
        final Exception exception;
        // allowLoginUI is ignored; with it true, the SDK would show its login screen.
        if (session.isOpened()) {
            exception = null;
        } else {
            session.state = SessionState.CLOSED_LOGIN_FAILED;
            exception = new Exception("No Facebook user is signed in");
        }
        final SessionState state = session.state;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.call(session, state, exception);
            }
        });
        return session;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    /** No login screen is ever started here, so no result belongs to the session. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        user = null;
    }
}
