// Stand-in for the cloud-storage web login service behind com.sensorcam.SensorCamEditor (the
// storage account's sign-in and camera binding server): a plain in-process service that keeps
// the accounts it was given and the cameras bound to them.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Accounts by user name with their password and bound camera DIDs. A login gives a session
 * token; binding checks and binds name a session.
 */
public class WebLoginService {
    public static final int OK = 0;
    public static final int ERROR_NO_ACCOUNT = -2;
    public static final int ERROR_WRONG_PASSWORD = -3;
    public static final int ERROR_NOT_LOGGED_IN = -4;

    private static WebLoginService instance;

    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, List<String>> bindings = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private int nextSession = 1;

    public static synchronized WebLoginService getInstance() {
        if (instance == null) {
            instance = new WebLoginService();
        }
        return instance;
    }

    /** Forgets every account and session (a fresh service). */
    public static synchronized void reset() {
        instance = null;
    }

    /** Creates (or changes the password of) an account. */
    public synchronized void addAccount(String user, String password) {
        passwords.put(user, password);
        bindings.putIfAbsent(user, new ArrayList<>());
    }

    /** A session token for a matching user and password, else null with the error in error[0]. */
    public synchronized String login(String user, String password, int[] error) {
        String stored = user == null ? null : passwords.get(user);
        int result = stored == null ? ERROR_NO_ACCOUNT
                : !stored.equals(password) ? ERROR_WRONG_PASSWORD : OK;
        if (error != null && error.length > 0) {
            error[0] = result;
        }
        if (result != OK) {
            return null;
        }
        String token = "session-" + (nextSession++);
        sessions.put(token, user);
        return token;
    }

    public synchronized void logout(String token) {
        sessions.remove(token);
    }

    /** Binds a camera to the session's account; returns its place in the account's list. */
    public synchronized int bind(String token, String did) {
        String user = sessions.get(token);
        if (user == null) {
            return ERROR_NOT_LOGGED_IN;
        }
        List<String> dids = bindings.get(user);
        int index = indexOf(dids, did);
        if (index < 0) {
            dids.add(did);
            index = dids.size() - 1;
        }
        return index;
    }

    /** The camera's place in the session account's list, -1 when not bound to it. */
    public synchronized int checkBinding(String token, String did) {
        String user = sessions.get(token);
        if (user == null) {
            return ERROR_NOT_LOGGED_IN;
        }
        return indexOf(bindings.get(user), did);
    }

    private static int indexOf(List<String> dids, String did) {
        for (int i = 0; i < dids.size(); i++) {
            if (dids.get(i).equalsIgnoreCase(did)) {
                return i;
            }
        }
        return -1;
    }
}
