// Stand-in for Fabric's com.crashlytics.android.answers.Answers (usage reports, not served): a kit the app only
// hands to Fabric.with.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
