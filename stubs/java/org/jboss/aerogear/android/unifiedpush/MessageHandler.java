// Stand-in for AeroGear UnifiedPush's org.jboss.aerogear.android.unifiedpush.MessageHandler (aerogear-android-push,
// which needs Firebase and a push server): receives push messages.
package org.jboss.aerogear.android.unifiedpush;

import android.content.Context;
import android.os.Bundle;

public interface MessageHandler {
    void onMessage(Context context, Bundle message);
}
