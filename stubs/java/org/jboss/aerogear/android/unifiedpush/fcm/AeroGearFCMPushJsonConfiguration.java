// Stand-in for AeroGear UnifiedPush's org.jboss.aerogear.android.unifiedpush.fcm.AeroGearFCMPushJsonConfiguration:
// reads the push configuration from the asset push-config.json
// ({"pushServerURL": ..., "android": {"senderID": ..., "variantID": ..., "variantSecret": ...}}).
package org.jboss.aerogear.android.unifiedpush.fcm;

import android.content.Context;

import org.jboss.aerogear.android.unifiedpush.PushRegistrar;
import org.jboss.aerogear.android.unifiedpush.RegistrarManager;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AeroGearFCMPushJsonConfiguration {

    private static final String FILE_NAME = "push-config.json";

    private String name;
    private String pushServerURL;
    private String senderID;
    private String variantID;
    private String secret;
    private String alias;

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Throws IllegalStateException when the asset is missing or is not such JSON, as the library does. The values
     * are kept; with no push server here, nothing else reads them.
     */
    public AeroGearFCMPushJsonConfiguration loadConfigJson(Context context) {
        try (InputStream in = context.getAssets().open(FILE_NAME)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            JSONObject android = json.getJSONObject("android");
            pushServerURL = json.getString("pushServerURL");
            senderID = android.getString("senderID");
            variantID = android.getString("variantID");
            secret = android.getString("variantSecret");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot load " + FILE_NAME, e);
        }
        return this;
    }

    public AeroGearFCMPushJsonConfiguration setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    /** Makes the registrar and makes it known to RegistrarManager under this configuration's name. */
    public PushRegistrar asRegistrar() {
        AeroGearFCMPushRegistrar registrar = new AeroGearFCMPushRegistrar(alias);
        RegistrarManager.add(name, registrar);
        return registrar;
    }
}
