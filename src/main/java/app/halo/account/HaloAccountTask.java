/*
 * Gives the account activity small actions keyed by kind and run through the Action interface:
 * hiding the email or reviewer panel, opening the region picker, and checking the reviewer fields.
 * It reads and writes the activity's fields directly, so kind 2 needs the reviewer views to be
 * initialized.
 */
package app.halo.account;

import android.widget.EditText;

import com.lightningflow.halo.HaloAccountActivity;

import app.halo.HaloRegionSettings;
import app.halo.ui.RegionPickerDialog;

import functions.Action;
import app.common.VoidResult;
import runtime.Checks;
import text.StringUtils;

import java.util.List;

/**
 * Runs one of several activity actions, chosen by kind. Kind 2 returns a Boolean, the default
 * returns the lockdown store's isKillSwitchEnabled() result, and the others return VoidResult.
 */
public final class HaloAccountTask implements Action {
    public final int kind;
    public final HaloAccountActivity activity;

    public HaloAccountTask(HaloAccountActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        HaloAccountActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                activity.setEmailPanelVisible(false);
                return VoidResult.INSTANCE;
            }
            case 1: {
                HaloRegionSettings regionSettings = activity.regionSettings;
                RegionPickerDialog regionPickerDialog = activity.regionPicker;
                // A picker that exists but isn't showing is discarded and a fresh dialog is built;
                // only a visible picker is reused.
                if (regionPickerDialog == null || !regionPickerDialog.isShowing()) {
                    regionPickerDialog = null;
                }
                if (regionPickerDialog == null) {
                    // The new picker is stored back on the activity, so the pending-request check
                    // at the end of kind 1 finds it.
                    regionPickerDialog = activity.regionPicker = new RegionPickerDialog(activity, new ActivityResultHandler(activity, 1), new AccountActionContinuation(0, activity, HaloAccountActivity.class, "retryRegionSettings", "retryRegionSettings()V", 16), new ActivityServiceFactory(activity, 10));
                }
                List list = RegionPickerDialog.CITIES;
                regionPickerDialog.showFor(regionSettings, false);
                // The dialog first shows the cached settings, then a refresh is requested.
                activity.requestRegionSettings(null);
                // The dialog is switched to its changing-region state only while a status request
                // is pending and hasn't failed. The try-again and unavailable flags are cleared
                // before rebuild.
                if (activity.statusRequestPending && !activity.regionRequestFailed) {
                    RegionPickerDialog regionPickerDialog2 = activity.regionPicker;
                    if (regionPickerDialog2 != null) {
                        regionPickerDialog2.changingRegion = true;
                        regionPickerDialog2.showTryAgain = false;
                        regionPickerDialog2.unavailable = false;
                        regionPickerDialog2.rebuild();
                    }
                }
                return VoidResult.INSTANCE;
            }
            case 2: {
                boolean filled = true;
                EditText editText = activity.reviewerUsernameView;
                if (editText == null) {
                    Checks.uninitialized("reviewerUsernameView");
                    throw null;
                }
                String username = editText.getText().toString();
                EditText editText2 = activity.reviewerPasswordView;
                if (editText2 == null) {
                    Checks.uninitialized("reviewerPasswordView");
                    throw null;
                }
                String password = editText2.getText().toString();
                Checks.checkNotNullParameter(username, "username");
                Checks.checkNotNullParameter(password, "password");
                // filled only flips to false here, so the result is true exactly when neither
                // field is blank.
                if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
                    filled = false;
                }
                return Boolean.valueOf(filled);
            }
            case 3: {
                activity.setReviewerPanelVisible(false);
                return VoidResult.INSTANCE;
            }
            default: {
                return activity.getKillSwitchStore().isKillSwitchEnabled();
            }
        }
    }
}
