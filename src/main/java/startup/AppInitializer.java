/*
 * Links the token saved by SessionManager to the static AppController.fallbackTag. init is only an
 * alias of initialize.
 */
package startup;

import android.content.Context;
import android.text.TextUtils;

import com.b2b.tmobiling.AppController;

import session.SessionManager;

/**
 * Called when a screen resumes: restores the signed-in user's session token after the process
 * was restarted, since AppController keeps it only in memory.
 */
public class AppInitializer {

    public static void initialize(Context context) {
        SessionManager session = new SessionManager(context);
        // Never overwrites a value that is already set, and does nothing for a signed-out session.
        // A null or empty token also leaves fallbackTag null, because TextUtils.isEmpty treats
        // both the same way.
        if (AppController.fallbackTag == null && session.isLoggedIn()) {
            String token = session.getToken();
            if (!TextUtils.isEmpty(token)) {
                AppController.fallbackTag = token;
            }
        }
    }

    public static void init(Context context) {
        initialize(context);
    }

}
