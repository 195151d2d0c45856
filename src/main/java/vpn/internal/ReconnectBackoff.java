package vpn.internal;

import runtime.Checks;

import functions.ProbeFunction;

public final class ReconnectBackoff {
    public long backoffSeconds;
    public Long lastAttempt;
    public final long graceMs;
    public long expiresAt;
    public long cooldownMs = 600000;
    /**
     * MIN_VALUE means there is no backoff wait before the first attempt.
     */
    public long nextAttemptAt = Long.MIN_VALUE;
    public boolean paused;
    public boolean stopped;

    public ReconnectBackoff(long j, long j2, long j3) {
        this.graceMs = j3;
        this.expiresAt = j + j2;
        this.backoffSeconds = 5;
    }

    public final void applyAction(long j, ReconnectAction reconnectAction, ProbeFunction probeFunction) {
        Checks.checkNotNullParameter(reconnectAction, "action");
        this.paused = false;
        if (reconnectAction == ReconnectAction.RETRY) {
            // The probe maps the current backoff seconds to a delay added to the now argument.
            this.nextAttemptAt = ((Number) probeFunction.apply(Long.valueOf(this.backoffSeconds))).longValue() + j;
            long j2 = this.backoffSeconds;
            // Double the backoff, capped at 30.
            this.backoffSeconds = Math.min(30L, Math.max(1L, j2) * 2);
            return;
        }
        // HOLD pauses until the next action clears paused; any other action stops for good, and
        // nothing here clears stopped.
        if (reconnectAction == ReconnectAction.HOLD) {
            this.paused = true;
            return;
        }
        this.stopped = true;
    }

    // True inside the grace window before expiry, once backoff and cooldown have passed and more than 20 s remain.
    public final boolean shouldReconnect(long j) {
        // For example, with expiresAt 100000 and graceMs 60000, attempts are allowed from 40000
        // until just before 80000.
        if (this.paused || this.stopped || j < this.expiresAt - this.graceMs || j < this.nextAttemptAt || (this.expiresAt - j) <= 20000) {
            return false;
        }
        Long l = this.lastAttempt;
        return l == null || j - l.longValue() >= this.cooldownMs;
    }
}
