/*
 * Holds a login and an operator name, turning null arguments into empty strings at construction so
 * callers can compare and show them without null checks; the no-argument constructor builds the
 * empty user.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.user;

/**
 * The media app's logged-in user. The empty one means nobody is logged in; getters never give
 * null.
 */
public class User {
    private final String login;
    private final String operator;

    public User() {
        this("", "");
    }

    public User(String login, String operator) {
        this.login = login == null ? "" : login;
        this.operator = operator == null ? "" : operator;
    }

    public String getLogin() {
        return login;
    }

    public String getOperator() {
        return operator;
    }
}
