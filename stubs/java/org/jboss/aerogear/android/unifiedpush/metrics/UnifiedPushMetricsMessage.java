// Stand-in for AeroGear UnifiedPush's org.jboss.aerogear.android.unifiedpush.metrics.UnifiedPushMetricsMessage:
// the id of a push message whose opening is reported.
package org.jboss.aerogear.android.unifiedpush.metrics;

public class UnifiedPushMetricsMessage {

    private final String messageId;

    public UnifiedPushMetricsMessage(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }
}
