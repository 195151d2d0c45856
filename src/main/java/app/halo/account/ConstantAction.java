/*
 * Returns Boolean.TRUE for kind 0 and VoidResult.INSTANCE for every other kind. The default branch
 * first reads HaloVpnService.REASON_PATTERN, which initializes that class if it isn't already
 * initialized.
 */
package app.halo.account;

import com.lightningflow.halo.vpn.HaloVpnService;

import functions.Action;
import app.common.VoidResult;
import text.BlankChecker;

public final class ConstantAction implements Action {
    public final int kind;

    public ConstantAction(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Boolean.TRUE;
            case 1:
                return VoidResult.INSTANCE;
            default:
                BlankChecker blankChecker = HaloVpnService.REASON_PATTERN;
                return VoidResult.INSTANCE;
        }
    }
}
