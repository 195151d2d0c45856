package app.vpn;

import android.app.ActivityOptions;

public abstract class BackgroundActivityOptions {

  /** Build [ActivityOptions] permitting the system to allow the activity launch in the background. */
  public static ActivityOptions setBackgroundStartModeAllowed(ActivityOptions options) {
    // setPendingIntentBackgroundActivityStartMode exists only from API 34. This method itself
    // makes no SDK check.
    return options.setPendingIntentBackgroundActivityStartMode(
      ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
    );
  }

  /** Build [ActivityOptions] using background activity start mode 3. */
  public static ActivityOptions setBackgroundStartModeAlways(ActivityOptions options) {
    // The raw mode value 3 is passed straight to the platform, with no SDK check.
    return options.setPendingIntentBackgroundActivityStartMode(3);
  }
}
