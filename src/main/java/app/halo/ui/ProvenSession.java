/*
 * Pairs a session id with a HaloRuntimeEpoch as an immutable value, equal to another ProvenSession
 * only when both parts match.
 */
package app.halo.ui;

import app.protection.HaloRuntimeEpoch;
import kotlin.jvm.internal.Intrinsics;

public final class ProvenSession {
  public final String sessionId;
  public final HaloRuntimeEpoch at;

  public ProvenSession(final String sessionId, final HaloRuntimeEpoch at) {
    // Only sessionId is checked; a null at hashes as 0.
    Intrinsics.checkNotNullParameter(sessionId, "sessionId");
    this.sessionId = sessionId;
    this.at = at;

  }

  @Override
  public boolean equals(final Object $thisObj) {
    if (this == $thisObj) return true;
    if (!($thisObj instanceof ProvenSession)) return false;
    final ProvenSession $this1 = (ProvenSession) $thisObj;
    if (!Intrinsics.areEqual(sessionId, $this1.sessionId)) return false;
    // Both comparisons are null-safe, so two sessions with a null at and the same id are equal and
    // hash alike.
    if (!Intrinsics.areEqual(at, $this1.at)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int $result = sessionId.hashCode();
    $result = 31 * $result + (at == null ? 0 : at.hashCode());
    return $result;
  }

  @Override
  public String toString() {
    return "HaloProvenSession(sessionId=" + sessionId + ", at=" + at + ")";
  }
}
