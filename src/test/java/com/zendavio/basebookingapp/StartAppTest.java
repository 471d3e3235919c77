package com.zendavio.basebookingapp;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zendavio.basebookingapp.activities.LoginActivity;
import com.zendavio.basebookingapp.activities.ProviderSelectionActivity;
import com.zendavio.basebookingapp.activities.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    @Test
    public void startReachesLoginForTypedShortcut() throws Exception {
        StartActivity start = AppTestSupport.launch(StartActivity.class, new Intent());
        Intent selection = AppTestSupport.waitForStarted(start, ProviderSelectionActivity.class);

        ProviderSelectionActivity providers = AppTestSupport.launch(ProviderSelectionActivity.class, selection);
        EditText shortcut = providers.findViewById(R.id.provider_selection_editText_shortcut);
        shortcut.setText("demo");
        shortcut.onEditorAction(EditorInfo.IME_ACTION_GO);

        Intent login = AppTestSupport.waitForStarted(providers, LoginActivity.class);
        assertNotNull(login.getParcelableExtra("runtime_config"));
    }
}
