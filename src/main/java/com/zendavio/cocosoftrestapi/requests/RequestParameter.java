package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.session.Login;

import java.io.Serializable;

/**
 * Everything a request needs from its caller: credentials, base URL, timeout/retries, logging flag and app version.
 */
public class RequestParameter implements Serializable {

    private static final long serialVersionUID = 2301871954562177434L;

    /**
     * Login is serialized with the other settings, so it must stay Serializable; setLogin swaps
     * credentials without rebuilding the rest.
     */
    private Login login;
    private String baseURL;
    private int timeout;
    private int retries;
    private boolean debug;
    private String appVersion;

    /**
     * Every field keeps its default (null, 0, false) until set, and only the login can change
     * afterwards.
     */
    RequestParameter() {
    }

    /**
     * @param baseURL  base of all request names, ending with "/"
     * @param timeout  initial timeout in milliseconds
     */
    public RequestParameter(Login login, String baseURL, int timeout, int retries, boolean debug, String appVersion) {
        this.login = login;
        this.baseURL = baseURL;
        this.timeout = timeout;
        this.retries = retries;
        this.debug = debug;
        this.appVersion = appVersion;
    }

    public Login getLogin() {
        return login;
    }

    public void setLogin(Login login) {
        this.login = login;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getRetries() {
        return retries;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getAppVersion() {
        return appVersion;
    }
}
