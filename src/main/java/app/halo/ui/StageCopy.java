/*
 * The six display fields for one stage of the protection screen: accent, status label, title,
 * message, primary action label and whether that action is enabled. These are the same fields, in
 * the same order, that follow stage in ProtectionUiModel. The static copy keeps or replaces each
 * of the last four fields according to a bit mask, while accent and the status label are always
 * carried over.
 */
package app.halo.ui;

import kotlin.jvm.internal.Intrinsics;

public final class StageCopy {
  public final StatusLevel accent;
  public final String statusLabel;
  public final String title;
  public final String message;
  public final String primaryActionLabel;
  public final boolean primaryActionEnabled;

  /**
   * No argument is null-checked here, yet hashCode dereferences accent and all four strings, so
   * each must be non-null before the value is hashed.
   */
  public StageCopy(final StatusLevel accent,
                   final String statusLabel,
                   final String title,
                   final String message,
                   final String primaryActionLabel,
                   final boolean primaryActionEnabled) {
    this.accent = accent;
    this.statusLabel = statusLabel;
    this.title = title;
    this.message = message;
    this.primaryActionLabel = primaryActionLabel;
    this.primaryActionEnabled = primaryActionEnabled;

  }

  /**
   * Returns a copy of the given StageCopy. A set mask bit keeps the original field; a clear one takes
   * the passed value, or "Reconnecting" for the title. Accent and status label are always copied.
   */
  public static StageCopy copy(final StageCopy $this,
                               String message,
                               String primaryActionLabel,
                               boolean primaryActionEnabled,
                               final int $mask) {
    final StatusLevel accent = $this.accent;
    final String statusLabel = $this.statusLabel;
    String title;
    // The bits are the zero-based constructor positions: title is position 2 (4), message 3 (8),
    // the action label 4 (16) and the enabled flag 5 (32).
    if (($mask & 4) != 0) title = $this.title;
    else title = "Reconnecting";
    // Where a bit is set, the passed argument is ignored. For example, mask 60 (4+8+16+32) returns
    // a value equal to the source whatever arguments are passed. Mask 56 keeps everything but sets
    // the title to "Reconnecting". Mask 0 sets the title to "Reconnecting" and takes message,
    // label and enabled from the arguments.
    if (($mask & 8) != 0) message = $this.message;
    if (($mask & 16) != 0) primaryActionLabel = $this.primaryActionLabel;
    if (($mask & 32) != 0) primaryActionEnabled = $this.primaryActionEnabled;
    return new StageCopy(accent, statusLabel, title, message, primaryActionLabel, primaryActionEnabled);
  }

  @Override
  public boolean equals(final Object $thisObj) {
    if (this == $thisObj) return true;
    if (!($thisObj instanceof StageCopy)) return false;
    final StageCopy $this1 = (StageCopy) $thisObj;
    if (accent != $this1.accent) return false;
    if (!Intrinsics.areEqual(statusLabel, $this1.statusLabel)) return false;
    // Strings are compared with the null-safe Intrinsics.areEqual, while accent is compared by
    // identity.
    if (!Intrinsics.areEqual(title, $this1.title)) return false;
    if (!Intrinsics.areEqual(message, $this1.message)) return false;
    if (!Intrinsics.areEqual(primaryActionLabel, $this1.primaryActionLabel)) return false;
    if (primaryActionEnabled != $this1.primaryActionEnabled) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int $result = accent.hashCode();
    $result = 31 * $result + statusLabel.hashCode();
    $result = 31 * $result + title.hashCode();
    $result = 31 * $result + message.hashCode();
    $result = 31 * $result + primaryActionLabel.hashCode();
    $result = 31 * $result + Boolean.hashCode(primaryActionEnabled);
    return $result;
  }

  @Override
  public String toString() {
    return "StageCopy(accent=" + accent + ", statusLabel=" + statusLabel + ", title=" + title + ", message=" + message + ", primaryActionLabel=" + primaryActionLabel + ", primaryActionEnabled=" + primaryActionEnabled + ")";
  }
}
