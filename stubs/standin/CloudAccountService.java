// Stand-in for the cloud account sign-in service behind the app's UserAccountManager (the
// JCloud account server): a plain in-process service that keeps the accounts it was given.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Accounts by e-mail (case ignored): password, verified flag and the account DID it assigned.
 * Sign-up sends a verification mail, resend sends another, a reset sends a reset mail; the mails
 * are kept per address ({@link #getMails(String)}) and a verification link is followed with
 * {@link #openVerifyLink(String)}.
 */
public class CloudAccountService {
    public static final int OK = 0;
    public static final int ERROR_NO_ACCOUNT = -1;
    public static final int ERROR_WRONG_PASSWORD = -2;
    public static final int ERROR_NOT_VERIFIED = -3;
    public static final int ERROR_ACCOUNT_EXISTS = -4;
    public static final int ERROR_INVALID_INPUT = -5;

    /** One mail sent by the service: kind "verify" or "reset", and the link token it carries. */
    public static class Mail {
        public final String kind;
        public final String token;

        Mail(String kind, String token) {
            this.kind = kind;
            this.token = token;
        }
    }

    private static class Account {
        String email;
        String password;
        String did;
        boolean verified;
    }

    private static CloudAccountService instance;

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, List<Mail>> mailboxes = new LinkedHashMap<>();
    private final Map<String, String> verifyTokens = new LinkedHashMap<>();
    private int nextAccountNumber = 1;
    private int nextToken = 1;

    public static synchronized CloudAccountService getInstance() {
        if (instance == null) {
            instance = new CloudAccountService();
        }
        return instance;
    }

    /** Forgets every account and mail (a fresh service). */
    public static synchronized void reset() {
        instance = null;
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    /** A new account, not yet verified; the names are taken but not kept (nothing asks for them). */
    public synchronized int register(String name, String lastName, String email, String password) {
        if (key(email).isEmpty() || !email.contains("@") || password == null || password.isEmpty()) {
            return ERROR_INVALID_INPUT;
        }
        if (accounts.containsKey(key(email))) {
            return ERROR_ACCOUNT_EXISTS;
        }
        Account account = new Account();
        account.email = email.trim();
        account.password = password;
        account.did = String.format(Locale.ROOT, "JCLD-%06d", nextAccountNumber++);
        accounts.put(key(email), account);
        sendVerifyMail(account);
        return OK;
    }

    /** Sends another verification mail to an account not yet verified. */
    public synchronized int resendVerification(String email) {
        Account account = accounts.get(key(email));
        if (account == null) {
            return ERROR_NO_ACCOUNT;
        }
        if (!account.verified) {
            sendVerifyMail(account);
        }
        return OK;
    }

    /** Following the link of a verification mail verifies its account. */
    public synchronized boolean openVerifyLink(String token) {
        String email = verifyTokens.remove(token);
        Account account = email == null ? null : accounts.get(email);
        if (account == null) {
            return false;
        }
        account.verified = true;
        return true;
    }

    /** The account DID when e-mail and password match a verified account, else null. */
    public synchronized String signIn(String email, String password, int[] error) {
        Account account = accounts.get(key(email));
        int result;
        if (account == null) {
            result = ERROR_NO_ACCOUNT;
        } else if (!account.password.equals(password)) {
            result = ERROR_WRONG_PASSWORD;
        } else if (!account.verified) {
            result = ERROR_NOT_VERIFIED;
        } else {
            result = OK;
        }
        if (error != null && error.length > 0) {
            error[0] = result;
        }
        return result == OK ? account.did : null;
    }

    /** Sends a password-reset mail to an existing account. */
    public synchronized int requestPasswordReset(String email) {
        Account account = accounts.get(key(email));
        if (account == null) {
            return ERROR_NO_ACCOUNT;
        }
        mail(account.email, new Mail("reset", newToken()));
        return OK;
    }

    /** The mails sent to this address so far, oldest first. */
    public synchronized List<Mail> getMails(String email) {
        List<Mail> mails = mailboxes.get(key(email));
        return mails == null ? new ArrayList<Mail>() : new ArrayList<>(mails);
    }

    private void sendVerifyMail(Account account) {
        String token = newToken();
        verifyTokens.put(token, key(account.email));
        mail(account.email, new Mail("verify", token));
    }

    private void mail(String email, Mail mail) {
        mailboxes.computeIfAbsent(key(email), k -> new ArrayList<>()).add(mail);
    }

    private String newToken() {
        return Integer.toHexString(System.identityHashCode(this)) + "-" + (nextToken++);
    }
}
