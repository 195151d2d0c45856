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

    public ReconnectBackoff(long nowMs, long remainingMs, long graceMs) {
        this.graceMs = graceMs;
        this.expiresAt = nowMs + remainingMs;
        this.backoffSeconds = 5;
    }

    public final void applyAction(long nowMs, ReconnectAction reconnectAction, ProbeFunction probeFunction) {
        Checks.checkNotNullParameter(reconnectAction, "action");
        this.paused = false;
        if (reconnectAction == ReconnectAction.RETRY) {
            // The probe maps the current backoff seconds to a delay added to the now argument.
            this.nextAttemptAt = ((Number) probeFunction.apply(Long.valueOf(this.backoffSeconds))).longValue() + nowMs;
            // Double the backoff, capped at 30.
            this.backoffSeconds = Math.min(30L, Math.max(1L, this.backoffSeconds) * 2);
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
    public final boolean shouldReconnect(long nowMs) {
        // For example, with expiresAt 100000 and graceMs 60000, attempts are allowed from 40000
        // until just before 80000.
        if (this.paused || this.stopped || nowMs < this.expiresAt - this.graceMs || nowMs < this.nextAttemptAt || (this.expiresAt - nowMs) <= 20000) {
            return false;
        }
        Long last = this.lastAttempt;
        return last == null || nowMs - last.longValue() >= this.cooldownMs;
    }
}
