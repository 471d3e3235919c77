// Stand-in for AeroGear UnifiedPush's org.jboss.aerogear.android.unifiedpush.PushRegistrar.
package org.jboss.aerogear.android.unifiedpush;

import android.content.Context;

import org.jboss.aerogear.android.core.Callback;

public interface PushRegistrar {
    void register(Context context, Callback<Void> callback);

    void unregister(Context context, Callback<Void> callback);
}
