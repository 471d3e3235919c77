package com.zendavio.cocosoftrestapi.session;

import java.io.Serializable;

/**
 * Credentials of a systemuser, sent as HTTP Basic authentication with every request.
 */
public class Login implements Serializable {

    private static final long serialVersionUID = -3705339419335713627L;

    private String username;
    private String password;

    public Login() {
    }

    public Login(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Equal when username and password are, so a login read back from storage equals the one in use.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // getClass rather than instanceof, so a subclass instance never equals a plain Login and
        // equals stays symmetric.
        if (o == null || getClass() != o.getClass())
            return false;
        Login login = (Login) o;
        // Both fields must match, so a changed password alone makes two logins unequal.
        return (username != null ? username.equals(login.username) : login.username == null)
                && (password != null ? password.equals(login.password) : login.password == null);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: null fields hash as 0, so a login with neither field set hashes
        // to 0.
        int result = username != null ? username.hashCode() : 0;
        return 31 * result + (password != null ? password.hashCode() : 0);
    }
}
