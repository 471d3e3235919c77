package com.zendavio.basebookingapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zendavio.basebookingapp.application.MyApplication;
import com.zendavio.basebookingapp.enums.StyleType;

/**
 * The launcher. It opens the provider selection (multiprovider builds) or the login screen, which
 * fetch the configuration themselves. When started from a push notification, the push message
 * ("message" extra) is shown first and the app goes on once it is dismissed.
 */
public class StartActivity extends AbstractWebserviceActivity {

    public static final String EXTRA_MESSAGE = "message";

    @Override
    protected void onBaseInitialized() {
        Bundle message = getIntent().getBundleExtra(EXTRA_MESSAGE);
        if (message == null) {
            startApp();
        } else {
            ((MyApplication) getApplication()).messageReceived(message);
            createAlertDialogBuilder()
                    .setTitle(message.getString("title"))
                    .setMessage(message.getString("alert"))
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            startApp();
                        }
                    })
                    .show();
        }
    }

    private void startApp() {
        startActivity(new Intent(this, isMultiprovider() ? ProviderSelectionActivity.class : LoginActivity.class));
        finish();
        useNextTransition();
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.noActionbar;
    }
}
