/*
 * Covers the region picker from start to finish. A test signs in against a fresh backend, opens
 * the picker from the "Region:" button, and taps the map near a pin or chooses Automatic. It then
 * checks the preference stored on the backend, the region_change timing record, the VPN restart
 * intent and the texts shown. Other tests cover a failed settings load and its retry, dismissing
 * the sheet by dragging its handle, the parsing and verification rules of HaloRegionPolicy, and
 * how the map orders and drops reported regions. Map taps are computed from each pin's FrameLayout
 * margins, so they use the coordinates the map lays its pins out in.
 */
package com.lightningflow.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.halo.HaloRegionPolicy;
import app.halo.HaloRegionPreference;
import app.halo.HaloRegionSettings;
import app.halo.RegionInfo;
import app.halo.account.AccountActionContinuation;
import app.halo.account.ActivityResultHandler;
import app.halo.account.ActivityServiceFactory;
import app.halo.ui.RegionPickerDialog;
import app.halo.ui.StatusIconView;

import backend.HaloBackendStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The region picker, loading region settings and switching region. */
@RunWith(RobolectricTestRunner.class)
public class RegionTest {
    /**
     * Set by signInEntitled, or before it in the failed-load test so that test can change settings
     * first.
     */
    private HaloBackendStandIn backend;
    private HaloAccountActivity activity;

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.close();
        }
    }

    @Test
    public void pickingACitySwitchesTheRegionAndRestartsTheVpn() {
        signInEntitled();
        activity.getConnectIntentStore().requestConnect();
        RegionPickerDialog picker = openPicker();
        // The pin's parent is the map layer, whose first child is the map image; the image's
        // drawable is checked by the resource it was created from.
        ImageView map = (ImageView) ((ViewGroup) pin(picker, "Sydney").getParent()).getChildAt(0);
        assertEquals(R.drawable.halo_region_world_map, Shadows.shadowOf(map.getDrawable()).getCreatedFromResId());

        // A tap far from every pin picks nothing; one 10dp beside Sydney's pin picks Sydney.
        int requests = backend.requestLog().size();
        // A tap 100dp to the left of São Paulo's pin counts as far from every pin.
        tapMap(picker, pin(picker, "São Paulo"), -picker.toDp(100), 0);
        assertEquals(requests, backend.requestLog().size());
        tapMap(picker, pin(picker, "Sydney"), picker.toDp(10), 0);
        // The activity drops its picker reference once the switch has finished, so this waits for
        // the whole switch.
        AppRun.await("the switch", () -> activity.regionPicker == null);

        assertEquals("au-syd", backend.regionPreferenceOf(activity.activationStore.current().activationId));
        assertEquals("ok", timing());
        // A connect was requested first, so the switch restarts the wanted VPN.
        assertEquals("com.lightningflow.halo.vpn.RESTART", AppRun.lastServiceIntent().getAction());
        assertTrue(AppRun.texts(activity).contains("Switching to Sydney…"));
        assertTrue(AppRun.texts(activity).contains("Region: Sydney  ›"));
    }

    @Test
    public void automaticSwitchesBackFromACity() {
        signInEntitled();
        activity.getConnectIntentStore().requestConnect();
        RegionPickerDialog picker = openPicker();
        // A tap exactly on Tokyo's pin first sets a city, so Automatic has something to switch
        // back from.
        tapMap(picker, pin(picker, "Tokyo"), 0, 0);
        AppRun.await("the city", () -> activity.regionPicker == null);

        picker = openPicker();
        // Automatic is not shown as selected while a city is set.
        assertFalse(AppRun.find(picker.getWindow().getDecorView(), "AUTOMATIC").isSelected());
        AppRun.find(picker.getWindow().getDecorView(), "AUTOMATIC").performClick();
        AppRun.await("automatic", () -> activity.regionPicker == null);

        // A null preference on the backend means automatic mode.
        assertNull(backend.regionPreferenceOf(activity.activationStore.current().activationId));
        assertEquals("ok", timing());
        assertTrue(AppRun.texts(activity).contains("Switching to Automatic…"));
        assertTrue(AppRun.texts(activity).contains("Region: Automatic  ›"));
    }

    @Test
    public void settingsThatFailToLoadOfferTryAgainWhichRetries() {
        // The backend starts before sign-in so settings are unavailable for the first load;
        // signInEntitled then reuses it.
        backend = AppRun.startBackend();
        backend.setRegionSettingsAvailable(false);
        signInEntitled();
        RegionPickerDialog picker = openPicker();
        AppRun.await("TRY AGAIN", () -> AppRun.find(picker.getWindow().getDecorView(), "TRY AGAIN") != null);
        // The failed load leaves the activity with no region settings.
        assertNull(activity.regionSettings);

        backend.setRegionSettingsAvailable(true);
        AppRun.find(picker.getWindow().getDecorView(), "TRY AGAIN").performClick();
        AppRun.await("the cities", () -> AppRun.find(picker.getWindow().getDecorView(), "TAP A CITY") != null);
        // After the retry, the picker's state reports a city as available, which proves the second
        // load was applied.
        assertTrue(picker.regionState.isAvailable(new HaloRegionPreference("sg-sin")));

        // Pulling the handle 60dp down dismisses the sheet.
        View handle = ((ViewGroup) picker.contentLayout).getChildAt(0);
        // The drag runs from y = 100 down by 60dp on the handle, which is the content layout's
        // first child.
        float y = 100f;
        handle.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10f, y));
        handle.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10f, y + picker.toDp(60)));
        handle.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10f, y + picker.toDp(60)));
        assertFalse(picker.isShowing());
    }

    @Test
    public void regionPolicyRules() throws Exception {
        // Manual mode with a lowercase city id parses to that city.
        assertEquals(new HaloRegionPreference("au-syd"),
                HaloRegionPolicy.parsePreference(new JSONObject("{\"mode\":\"manual\",\"regionId\":\"au-syd\"}")));
        assertNull(HaloRegionPolicy.parsePreference(new JSONObject("{\"mode\":\"automatic\"}")).regionId);
        // Rejected inputs: automatic mode with an explicit null regionId, an upper-case id, an id
        // longer than the accepted form, a number in place of a string, and a missing mode.
        for (String bad : Arrays.asList("{\"mode\":\"automatic\",\"regionId\":null}", "{\"mode\":\"manual\",\"regionId\":\"AU-SYD\"}",
                "{\"mode\":\"manual\",\"regionId\":\"au-sydney\"}", "{\"mode\":\"manual\",\"regionId\":7}", "{\"regionId\":\"au-syd\"}")) {
            assertThrows(bad, IllegalArgumentException.class, () -> HaloRegionPolicy.parsePreference(new JSONObject(bad)));
        }
        // A requested city is verified only when the signed settings name that same city.
        HaloRegionPolicy.checkRegionVerified(null, new HaloRegionPreference("gb-lon"));
        // A null signed city lets any request pass, as the line above shows, and a matching city
        // passes too.
        HaloRegionPolicy.checkRegionVerified("gb-lon", new HaloRegionPreference("gb-lon"));
        // A signed city combined with an automatic request, or with a different city, throws.
        assertThrows(IllegalArgumentException.class, () -> HaloRegionPolicy.checkRegionVerified("gb-lon", new HaloRegionPreference(null)));
        assertThrows(IllegalArgumentException.class, () -> HaloRegionPolicy.checkRegionVerified("gb-lon", new HaloRegionPreference("de-fra")));
    }

    @Test
    public void theMapShowsTheReportedRegionsBySortOrder() {
        // There is no sign-in here: the picker is built and given regions directly.
        activity = AppRun.launch(AppRun.launcherIntent());
        RegionPickerDialog picker = new RegionPickerDialog(activity, new ActivityResultHandler(activity, 1),
                new AccountActionContinuation(0, activity, HaloAccountActivity.class, "retryRegionSettings", "retryRegionSettings()V", 16),
                new ActivityServiceFactory(activity, 10));
        // Only Auckland has coordinates. Tokyo, London and Frankfurt have none and rely on
        // built-in cities. Atlantis has neither and is also missing from the offered id set.
        ArrayList<RegionInfo> regions = new ArrayList<>(Arrays.asList(
                new RegionInfo("jp-tyo", "Tokyo", null, null, null, null, null),
                new RegionInfo("gb-lon", "London", null, null, null, null, 2),
                new RegionInfo("xx-abc", "Atlantis", null, null, null, null, 0),
                new RegionInfo("nz-akl", "Auckland", "Auckland", -36.85, 174.76, "s", 1),
                new RegionInfo("de-fra", "Frankfurt", null, null, null, null, 0)));
        picker.showFor(new HaloRegionSettings(new HaloRegionPreference(null),
                new LinkedHashSet<>(Arrays.asList("jp-tyo", "gb-lon", "nz-akl", "de-fra")), regions), false);

        // Ascending sortOrder, none last; a region with neither coordinates nor a built-in city is dropped.
        List<String> labels = new ArrayList<>();
        // Labels are read from the TextViews among the map layer's children in order, so they
        // follow the order in which the pins were added.
        for (View view : children((ViewGroup) pin(picker, "Tokyo").getParent())) {
            if (view instanceof TextView) {
                labels.add(((TextView) view).getText().toString());
            }
        }
        // Worked order: Frankfurt (0), Auckland (1), London (2), then Tokyo, which has no sort
        // order. The labels are upper case.
        assertEquals(Arrays.asList("FRANKFURT", "AUCKLAND", "LONDON", "TOKYO"), labels);
    }

    private void signInEntitled() {
        if (backend == null) {
            backend = AppRun.startBackend();
        }
        activity = AppRun.signInEntitled(backend);
    }

    private RegionPickerDialog openPicker() {
        // The button's label follows the current preference, so after a city is chosen the next
        // open looks for "Region: <city>  ›".
        AppRun.click(activity, "Region: " + (activity.regionPreference == null ? "Automatic" : activity.regionPreference.getDisplayName()) + "  ›");
        RegionPickerDialog picker = activity.regionPicker;
        // Waits until the dialog is showing and the activity has no status request outstanding, so
        // the picker has its data.
        AppRun.await("the picker", () -> picker.isShowing() && !activity.statusRequestPending);
        return picker;
    }

    /** Sends a tap to the map at the pin's centre moved by (dx, dy). */
    private static void tapMap(RegionPickerDialog picker, View pin, int dx, int dy) {
        // Pins are placed by margins within the map layer, so a pin's centre in the layer's
        // coordinates is its margin plus half its size.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pin.getLayoutParams();
        float x = params.leftMargin + params.width / 2f + dx;
        float y = params.topMargin + params.height / 2f + dy;
        View map = (View) pin.getParent();
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // Only a down and an up at the same point are sent, which the map handles as a tap.
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both now, with no meta state.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    private static View pin(RegionPickerDialog picker, String city) {
        return findPin(picker.getWindow().getDecorView(), city);
    }

    private static View findPin(View view, String city) {
        // Pins are StatusIconView instances matched by content description against the city's
        // name; the result is null when none matches.
        return AppRun.views(view).stream().filter(v -> v instanceof StatusIconView && city.contentEquals(v.getContentDescription()))
                .findFirst().orElse(null);
    }

    private static List<View> children(ViewGroup group) {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            out.add(group.getChildAt(i));
        }
        return out;
    }

    private String timing() {
        // Read from the halo_connect_timing_v1 preferences; the result is null when no region
        // change was recorded.
        return RuntimeEnvironment.getApplication().getSharedPreferences("halo_connect_timing_v1", 0).getString("region_change", null);
    }
}
