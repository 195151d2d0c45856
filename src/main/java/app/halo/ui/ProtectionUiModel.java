/*
 * An immutable snapshot of everything the protection screen shows: the stage, the accent, the
 * status and title texts, the primary action, the plan, route, proof and traffic details, six
 * verification flags, the trust rows and several state flags. Callers derive variants with the
 * static copy, which keeps or resets four fields according to a bit mask. equals, hashCode and
 * toString cover all 23 fields in constructor order. The first six display fields mirror
 * StageCopy, which carries just that subset.
 */
package app.halo.ui;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class ProtectionUiModel {
  /**
   * stage and accent are compared by identity in equals, not with equals(), so callers must pass
   * the same instances, such as enum constants, for two models to match.
   */
  public final ProtectionState stage;
  public final StatusLevel accent;
  public final String statusLabel;
  public final String title;
  public final String message;
  public final String primaryActionLabel;
  public final boolean primaryActionEnabled;
  public final String planDetail;
  public final String routeDetail;
  public final String lastProofDetail;
  public final String trafficDetail;
  public final boolean routeVerified;
  public final boolean cloakVerified;
  public final boolean policyVerified;
  public final boolean vpnVerified;
  public final boolean killSwitchVerified;
  public final boolean killSwitchRequired;
  /**
   * A raw List with no element type enforced. Equality uses List.equals, so order and element
   * equality both matter.
   */
  public final List trustRows;
  public final boolean canDisconnect;
  public final String primaryActionTitle;
  public final boolean busy;
  public final boolean reopenPinned;
  /**
   * Along with busy and reopenPinned, this is only carried, compared and hashed in this class. Its
   * meaning comes from whoever builds the model.
   */
  public final boolean holdsEndedSubscription;

  public ProtectionUiModel(final ProtectionState stage,
                           final StatusLevel accent,
                           final String statusLabel,
                           final String title,
                           final String message,
                           final String primaryActionLabel,
                           final boolean primaryActionEnabled,
                           final String planDetail,
                           final String routeDetail,
                           final String lastProofDetail,
                           final String trafficDetail,
                           final boolean routeVerified,
                           final boolean cloakVerified,
                           final boolean policyVerified,
                           final boolean vpnVerified,
                           final boolean killSwitchVerified,
                           final boolean killSwitchRequired,
                           final List trustRows,
                           final boolean canDisconnect,
                           final String primaryActionTitle,
                           final boolean busy,
                           final boolean reopenPinned,
                           final boolean holdsEndedSubscription) {
    // Only these two strings are rejected when null. The other reference fields are stored as
    // given, but hashCode dereferences every one of them except primaryActionTitle, so a null
    // there throws when hashing.
    Intrinsics.checkNotNullParameter(planDetail, "planDetail"); Intrinsics.checkNotNullParameter(routeDetail, "routeDetail");
    this.stage = stage;
    this.accent = accent;
    this.statusLabel = statusLabel;
    this.title = title;
    this.message = message;
    this.primaryActionLabel = primaryActionLabel;
    this.primaryActionEnabled = primaryActionEnabled;
    this.planDetail = planDetail;
    this.routeDetail = routeDetail;
    this.lastProofDetail = lastProofDetail;
    this.trafficDetail = trafficDetail;
    this.routeVerified = routeVerified;
    this.cloakVerified = cloakVerified;
    this.policyVerified = policyVerified;
    this.vpnVerified = vpnVerified;
    this.killSwitchVerified = killSwitchVerified;
    this.killSwitchRequired = killSwitchRequired;
    this.trustRows = trustRows;
    this.canDisconnect = canDisconnect;
    this.primaryActionTitle = primaryActionTitle;
    this.busy = busy;
    this.reopenPinned = reopenPinned;
    this.holdsEndedSubscription = holdsEndedSubscription;

  }

  /**
   * Returns a copy of the given model. Where the mask bit is clear, primaryActionEnabled becomes false,
   * lastProofDetail and trafficDetail become empty and primaryActionTitle becomes "Connected";
   * all other fields are copied.
   */
  public static ProtectionUiModel copy(final ProtectionUiModel $this, final int $mask) {
    app.halo.ui.ProtectionState stage = $this.stage;
    app.halo.ui.StatusLevel accent = $this.accent;
    java.lang.String statusLabel = $this.statusLabel;
    java.lang.String title = $this.title;
    java.lang.String message = $this.message;
    java.lang.String primaryActionLabel = $this.primaryActionLabel;
    boolean primaryActionEnabled;
    // Each mask bit is the field's zero-based position in constructor order: primaryActionEnabled
    // is position 6, hence 64. lastProofDetail is 9 (512), trafficDetail is 10 (1024) and
    // primaryActionTitle is 19 (524288).
    if (($mask & 64) != 0) primaryActionEnabled = $this.primaryActionEnabled;
    else primaryActionEnabled = false;
    java.lang.String planDetail = $this.planDetail;
    java.lang.String routeDetail = $this.routeDetail;
    java.lang.String lastProofDetail;
    // The reset value is an empty string, not null, so hashCode stays safe for these two fields
    // after a copy.
    if (($mask & 512) != 0) lastProofDetail = $this.lastProofDetail;
    else lastProofDetail = "";
    java.lang.String trafficDetail;
    if (($mask & 1024) != 0) trafficDetail = $this.trafficDetail;
    else trafficDetail = "";
    boolean routeVerified = $this.routeVerified;
    boolean cloakVerified = $this.cloakVerified;
    boolean policyVerified = $this.policyVerified;
    boolean vpnVerified = $this.vpnVerified;
    boolean killSwitchVerified = $this.killSwitchVerified;
    boolean killSwitchRequired = $this.killSwitchRequired;
    java.util.List trustRows = $this.trustRows;
    boolean canDisconnect = $this.canDisconnect;
    java.lang.String primaryActionTitle;
    // Worked masks: 0 gives a disabled action, empty proof and traffic details, and the title
    // "Connected". 1600 (64+512+1024) keeps those three fields and only resets the title. 525888
    // (1600+524288) yields a model equal to the source.
    if (($mask & 524288) != 0) primaryActionTitle = $this.primaryActionTitle;
    else primaryActionTitle = "Connected";
    boolean busy = $this.busy;
    boolean reopenPinned = $this.reopenPinned;
    boolean holdsEndedSubscription = $this.holdsEndedSubscription;
    Intrinsics.checkNotNullParameter(planDetail, "planDetail"); Intrinsics.checkNotNullParameter(routeDetail, "routeDetail");
    // All fields not named in the mask are copied as they are, so trustRows is the same List
    // object as in the source, not a new list.
    return new ProtectionUiModel(stage, accent, statusLabel, title, message, primaryActionLabel, primaryActionEnabled, planDetail, routeDetail, lastProofDetail, trafficDetail, routeVerified, cloakVerified, policyVerified, vpnVerified, killSwitchVerified, killSwitchRequired, trustRows, canDisconnect, primaryActionTitle, busy, reopenPinned, holdsEndedSubscription);
  }

  @Override
  public boolean equals(final Object $thisObj) {
    if (this == $thisObj) return true;
    if (!($thisObj instanceof ProtectionUiModel)) return false;
    final ProtectionUiModel $this1 = (ProtectionUiModel) $thisObj;
    // Intrinsics.areEqual in the lines below is a null-safe equals, so null strings compare equal
    // to each other here.
    if (stage != $this1.stage) return false;
    if (accent != $this1.accent) return false;
    if (!Intrinsics.areEqual(statusLabel, $this1.statusLabel)) return false;
    if (!Intrinsics.areEqual(title, $this1.title)) return false;
    if (!Intrinsics.areEqual(message, $this1.message)) return false;
    if (!Intrinsics.areEqual(primaryActionLabel, $this1.primaryActionLabel)) return false;
    if (primaryActionEnabled != $this1.primaryActionEnabled) return false;
    if (!Intrinsics.areEqual(planDetail, $this1.planDetail)) return false;
    if (!Intrinsics.areEqual(routeDetail, $this1.routeDetail)) return false;
    if (!Intrinsics.areEqual(lastProofDetail, $this1.lastProofDetail)) return false;
    if (!Intrinsics.areEqual(trafficDetail, $this1.trafficDetail)) return false;
    if (routeVerified != $this1.routeVerified) return false;
    if (cloakVerified != $this1.cloakVerified) return false;
    if (policyVerified != $this1.policyVerified) return false;
    if (vpnVerified != $this1.vpnVerified) return false;
    if (killSwitchVerified != $this1.killSwitchVerified) return false;
    if (killSwitchRequired != $this1.killSwitchRequired) return false;
    if (!Intrinsics.areEqual(trustRows, $this1.trustRows)) return false;
    if (canDisconnect != $this1.canDisconnect) return false;
    if (!Intrinsics.areEqual(primaryActionTitle, $this1.primaryActionTitle)) return false;
    if (busy != $this1.busy) return false;
    if (reopenPinned != $this1.reopenPinned) return false;
    if (holdsEndedSubscription != $this1.holdsEndedSubscription) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // The usual 31-multiplier hash in constructor order. int overflow simply wraps, and two models
    // that are equal always hash the same.
    int $result = stage.hashCode();
    $result = 31 * $result + accent.hashCode();
    $result = 31 * $result + statusLabel.hashCode();
    $result = 31 * $result + title.hashCode();
    $result = 31 * $result + message.hashCode();
    $result = 31 * $result + primaryActionLabel.hashCode();
    $result = 31 * $result + Boolean.hashCode(primaryActionEnabled);
    $result = 31 * $result + planDetail.hashCode();
    $result = 31 * $result + routeDetail.hashCode();
    $result = 31 * $result + lastProofDetail.hashCode();
    $result = 31 * $result + trafficDetail.hashCode();
    $result = 31 * $result + Boolean.hashCode(routeVerified);
    $result = 31 * $result + Boolean.hashCode(cloakVerified);
    $result = 31 * $result + Boolean.hashCode(policyVerified);
    $result = 31 * $result + Boolean.hashCode(vpnVerified);
    $result = 31 * $result + Boolean.hashCode(killSwitchVerified);
    $result = 31 * $result + Boolean.hashCode(killSwitchRequired);
    $result = 31 * $result + trustRows.hashCode();
    $result = 31 * $result + Boolean.hashCode(canDisconnect);
    // primaryActionTitle is the only field hashed with a null guard, so it alone may be null in a
    // model that gets hashed.
    $result = 31 * $result + (primaryActionTitle == null ? 0 : primaryActionTitle.hashCode());
    $result = 31 * $result + Boolean.hashCode(busy);
    $result = 31 * $result + Boolean.hashCode(reopenPinned);
    $result = 31 * $result + Boolean.hashCode(holdsEndedSubscription);
    return $result;
  }

  @Override
  public String toString() {
    // Prints every field, including the full trustRows list through List.toString, so the output
    // can be long.
    return "HaloProtectionUiModel(stage=" + stage + ", accent=" + accent + ", statusLabel=" + statusLabel + ", title=" + title + ", message=" + message + ", primaryActionLabel=" + primaryActionLabel + ", primaryActionEnabled=" + primaryActionEnabled + ", planDetail=" + planDetail + ", routeDetail=" + routeDetail + ", lastProofDetail=" + lastProofDetail + ", trafficDetail=" + trafficDetail + ", routeVerified=" + routeVerified + ", cloakVerified=" + cloakVerified + ", policyVerified=" + policyVerified + ", vpnVerified=" + vpnVerified + ", killSwitchVerified=" + killSwitchVerified + ", killSwitchRequired=" + killSwitchRequired + ", trustRows=" + trustRows + ", canDisconnect=" + canDisconnect + ", primaryActionTitle=" + primaryActionTitle + ", busy=" + busy + ", reopenPinned=" + reopenPinned + ", holdsEndedSubscription=" + holdsEndedSubscription + ")";
  }
}
