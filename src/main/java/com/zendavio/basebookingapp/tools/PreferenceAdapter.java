package com.zendavio.basebookingapp.tools;

import com.zendavio.androidtools.misc.SecurePreferences;
import com.zendavio.cocosoftrestapi.session.Login;

/**
 * Static facade over the secure preferences for the saved login and the default customer.
 */
public class PreferenceAdapter {

    private static final String LOGIN_USERNAME_KEY = "login_username";

    private static final String LOGIN_PASSWORD_KEY = "login_password";

    private static final String DEFAULT_CUSTOMER_ID_KEY = "default_customer_id";

    /**
     * Returns null when no login was ever saved. The password is null after a logout.
     */
    public static Login getLogin(SecurePreferences securePreferences) {
        // Only the username decides whether a login exists, so a login saved with a null password
        // still counts as saved.
        if (!securePreferences.contains(LOGIN_USERNAME_KEY)) {
            return null;
        }
        return new Login(securePreferences.getString(LOGIN_USERNAME_KEY, null),
                securePreferences.getString(LOGIN_PASSWORD_KEY, null));
    }

    /**
     * Username and password are written in one edit, so they are stored together.
     */
    public static void setLogin(SecurePreferences securePreferences, Login login) {
        securePreferences.edit()
                .putString(LOGIN_USERNAME_KEY, login.getUsername())
                .putString(LOGIN_PASSWORD_KEY, login.getPassword())
                .apply();
    }

    /**
     * Returns -1 when no default customer is set.
     */
    public static int getDefaultCustomerId(SecurePreferences securePreferences) {
        // -1 is the "not set" marker, so -1 cannot be stored as a real customer id.
        return securePreferences.getInt(DEFAULT_CUSTOMER_ID_KEY, -1);
    }

    public static void setDefaultCustomerId(SecurePreferences securePreferences, int customerId) {
        securePreferences.edit().putInt(DEFAULT_CUSTOMER_ID_KEY, customerId).apply();
    }

    public static void removeDefaultCustomerId(SecurePreferences securePreferences) {
        // After this, getDefaultCustomerId returns -1 again.
        securePreferences.edit().remove(DEFAULT_CUSTOMER_ID_KEY).apply();
    }
}
