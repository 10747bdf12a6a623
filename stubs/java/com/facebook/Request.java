// Stand-in for the Facebook SDK's Request (only the /me request): it is answered, later on the main
// thread, with the user of the request's session when that session is opened, else with no user.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
        executeBatchAsync(newMeRequest(session, callback));
    }

    public static void executeBatchAsync(Request... requests) {
        Handler handler = new Handler(Looper.getMainLooper());
        for (final Request request : requests) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The SDK sends this to the Graph API; here the session's user is the answer.
                    GraphUser user = request.session != null && request.session.isOpened()
                            ? request.session.user : null;
                    request.callback.onCompleted(user, new Response(request));
                }
            });
        }
    }

    public Session getSession() {
        return session;
    }
}
