/*
 * Bottom-anchored, non-dimming dialog for choosing a connection region: an automatic button, a
 * scrollable world map with a marker and label per city, and a status row. `showFor` stores a
 * HaloRegionSettings snapshot and an error flag, resets the other flags and calls `rebuild`.
 * `rebuild` clears and recreates every child of `contentLayout` from `regionState`, the four flags
 * and fresh `enabledProvider` answers. The city list is CITIES unless the snapshot carries
 * regions, which then replace it, placed with their own or built-in coordinates. Each city is
 * projected onto a 2:1 map sized from screen width and font scale, and its label sits beside the
 * point by anchor direction, kept inside the map.
 */
package app.halo.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lightningflow.halo.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.accessibility.AccessibilityUtils;
import app.callback.DispatchingCallback;
import collections.CollectionUtils;
import collections.CollectionUtils2;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import app.comparisons.ChainIterable;
import app.core.Pair;
import app.emoji.HaloUtils;
import kotlin.jvm.functions.Function1;
import app.graphics.ColorTools;
import app.halo.HaloRegionPreference;
import app.halo.HaloRegionSettings;
import app.halo.RegionInfo;
import app.halo.account.ActivityResultHandler;
import app.halo.account.AccountActionContinuation;
import app.halo.account.ActivityServiceFactory;
import app.halo.account.ClickHandler;
import app.halo.account.RecoveryClickListener;
import app.iterables.ArrayIterable;
import app.iterables.PredicateFilter;
import runtime.Checks;
import app.runtime.DragState;
import app.tasks.PostAction;
import app.telemetry.DispatchingTask;
import labels.LabelFormat;

public final class RegionPickerDialog extends Dialog {
    public final ActivityResultHandler callbacks;
    public final AccountActionContinuation selectionCallback;
    /**
     * Invoked for a Boolean at each use rather than cached: up to three times per `rebuild`
     * (warning line, status text, retry button), so each part reflects the answer at the moment it
     * is built.
     */
    public final ActivityServiceFactory enabledProvider;
    public final HaloPalette theme;
    /**
     * Accent for the automatic checkmark and for the points and labels of available cities.
     */
    public final int accentColor;
    /**
     * Vertical column inside the scroll view; `rebuild` empties it and refills it in order:
     * handle, optional warning, automatic button, map, optional status row.
     */
    public final LinearLayout contentLayout;
    /**
     * One row reused across rebuilds. `rebuild` clears its children and re-attaches it only when
     * it has content, and the polite live region lets accessibility services announce status
     * changes without moving focus.
     */
    public final LinearLayout statusLayout;
    /**
     * May be null before the first `showFor`. Then no city counts as available, the built-in
     * CITIES are drawn and every label uses the muted color.
     */
    public HaloRegionSettings regionState;
    /**
     * `showFor` resets `unavailable`, `changingRegion` and `switching` to false, while
     * `showTryAgain` takes the caller's error flag; the status row checks `switching`, then
     * `unavailable`, then `showTryAgain`.
     */
    public boolean unavailable;
    public boolean showTryAgain;
    public boolean changingRegion;
    public boolean switching;

    /**
     * Builds only the window shell; content appears on the first `rebuild`. The panel is a scroll
     * view whose background rounds just the top corners, and the window is transparent,
     * bottom-gravity, not dimmed and not touch-modal, so touches outside the panel reach the
     * windows behind it.
     */
    public RegionPickerDialog(Context context,
                              ActivityResultHandler callbacks,
                              AccountActionContinuation selectionCallback,
                              ActivityServiceFactory enabledProvider) {
        super(context, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        this.callbacks = callbacks;
        this.selectionCallback = selectionCallback;
        this.enabledProvider = enabledProvider;
        this.theme = new HaloPalette(context);
        this.accentColor = Color.rgb(189, 138, 255);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(toDp(6), toDp(3), toDp(6), toDp(8));
        this.contentLayout = layout;

        LinearLayout status = new LinearLayout(context);
        status.setOrientation(LinearLayout.HORIZONTAL);
        status.setGravity(Gravity.CENTER_VERTICAL);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        this.statusLayout = status;

        // Must run before `setContentView` below; Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(theme.backgroundColor);
        float radius = toDp(32);
        // Corner radii come in x/y pairs for top-left, top-right, bottom-right, bottom-left, so
        // only the two top corners are rounded by 32dp and the bottom edge sits flush with the
        // screen.
        panelBg.setCornerRadii(new float[] { radius, radius, radius, radius, 0f, 0f, 0f, 0f });
        scroll.setBackground(panelBg);
        // The column wraps its height, and `setFillViewport` stretches it to the viewport when
        // shorter, while taller content scrolls.
        scroll.addView(layout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        setContentView(scroll);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            // Removing the dim and adding FLAG_NOT_TOUCH_MODAL keeps the app behind visible and
            // lets touches outside the dialog's bounds go to windows behind it instead of being
            // consumed.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
    }

    /**
     * Converts a dp count to pixels by multiplying by the display density and rounding, e.g. on a
     * density-3 screen `toDp(6)` gives 18 and `toDp(224)` gives 672.
     */
    public final int toDp(int value) {
        return HaloUtils.roundToInt(value * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a single-line, centered, 11sp label for a city. It is hidden from accessibility
     * because the marker icon carries the spoken name. `rebuild` calls it once to measure each
     * label and again to draw it, so the measured and drawn sizes come from identical views.
     */
    public final TextView createCityLabel(RegionPin city, int color) {
        TextView textView = new TextView(getContext());
        textView.setText(city.label);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(11f);
        textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        textView.setSingleLine(true);
        textView.setTextColor(color);
        textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return textView;
    }

    /**
     * Replaces the whole state, clears the transient flags and rebuilds before showing, so a
     * dialog that is already visible just redraws in place. On first show it resets the decor
     * view's vertical offset so the panel starts at its resting position.
     */
    public final void showFor(HaloRegionSettings settings, boolean isError) {
        this.regionState = settings;
        this.showTryAgain = isError;
        this.unavailable = false;
        this.changingRegion = false;
        this.switching = false;
        rebuild();

        if (!isShowing()) {
            Window window = getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    decorView.setTranslationY(0f);
                }
            }

            show();

            // Applied after `show()` so it acts on the live window: full screen width, height
            // wrapping the panel.
            Window shownWindow = getWindow();
            if (shownWindow != null) {
                shownWindow.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
            }
        }
    }

    /**
     * Recreates all dialog content from current state; it must run on the UI thread because it
     * creates and attaches views. Calling it after any flag or `regionState` change is how the UI
     * is kept in step; nothing is updated incrementally.
     */
    public final void rebuild() {
        LinearLayout layout = this.contentLayout;
        // Starting from empty each time also detaches `statusLayout`, which is why it can be added
        // again at the end without already having a parent.
        layout.removeAllViews();

        Context context = getContext();

        // Drag handle: a 34×4dp rounded bar centered in a 16dp-tall strip. A new DragState is
        // created on every rebuild, so drag tracking does not carry over between rebuilds.
        FrameLayout handleContainer = new FrameLayout(context);
        handleContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        View handle = new View(handleContainer.getContext());
        int mutedText = theme.mutedTextColor;
        int secondaryText = theme.secondaryTextColor;
        // Holds the same muted text color as `mutedText`; it serves as the color for disabled text
        // and for unavailable points and labels.
        int surface = theme.mutedTextColor;

        GradientDrawable handleBg = new GradientDrawable();
        handleBg.setColor(mutedText);
        handleBg.setCornerRadius(toDp(3));
        handle.setBackground(handleBg);
        handle.setAlpha(0.6f);

        FrameLayout.LayoutParams handleParams = new FrameLayout.LayoutParams(
                toDp(34),
                toDp(4),
                Gravity.CENTER
        );
        handleContainer.addView(handle, handleParams);

        DragState dragState = new DragState();
        handleContainer.setOnTouchListener(new ProtectionTouchListener(this, dragState));
        layout.addView(handleContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toDp(16)));

        // The warning appears only when the provider returns false and neither `changingRegion`
        // nor `switching` is set, so an in-progress change hides it.
        boolean enabled = ((Boolean) this.enabledProvider.invoke());
        String warning = (!enabled && !this.changingRegion && !this.switching)
                ? "REGION CHANGE TEMPORARILY UNAVAILABLE"
                : null;

        if (warning != null) {
            Context warningContext = getContext();
            TextView warningLabel = new TextView(warningContext);
            warningLabel.setText(warning);
            warningLabel.setTextSize(12f);
            warningLabel.setTextColor(secondaryText);
            LinearLayout.LayoutParams warningParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            warningParams.bottomMargin = toDp(2);
            layout.addView(warningLabel, warningParams);
        }

        Context actionContext = getContext();
        Button automaticButton = new Button(actionContext);
        // A preference with a null region id stands for the automatic choice. It is compared with
        // the snapshot's preference to decide the checkmark, and passed to `isAvailable` to decide
        // whether the button is enabled.
        HaloRegionPreference automaticPreference = new HaloRegionPreference(null);

        HaloRegionSettings currentRegion = this.regionState;
        boolean selected = Checks.areEqual(
                currentRegion != null ? currentRegion.preference : null,
                automaticPreference
        );
        int accent = this.accentColor;

        automaticButton.setText("AUTOMATIC");
        automaticButton.setTextSize(7.8f);
        automaticButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        automaticButton.setAllCaps(false);
        automaticButton.setMinHeight(0);
        automaticButton.setMinimumHeight(toDp(26));
        automaticButton.setMinWidth(0);
        automaticButton.setMinimumWidth(0);
        automaticButton.setPadding(toDp(7), 0, toDp(7), 0);
        automaticButton.setStateListAnimator(null);

        ColorStateList ripple = ColorStateList.valueOf(this.theme.rippleColor);
        GradientDrawable buttonBg = new GradientDrawable();
        // Fill is the surface color at 0.54 opacity (0.54 × 255 = 137.7, about 138) and the border
        // the border color at 0.65 (165.75, about 166); both are used whether or not the button is
        // selected.
        int unselectedFill = ColorTools.withAlpha(
                this.theme.surfaceColor,
                HaloUtils.roundToInt(0.54f * 255f)
        );
        buttonBg.setColor(unselectedFill);
        int borderColor = ColorTools.withAlpha(
                this.theme.borderColor,
                HaloUtils.roundToInt(0.65f * 255f)
        );
        buttonBg.setStroke(toDp(1), borderColor);
        buttonBg.setCornerRadius(toDp(13));
        // The ripple draws over the rounded background; with a null mask it is bounded by that
        // content drawable.
        automaticButton.setBackground(new RippleDrawable(ripple, buttonBg, null));

        if (selected) {
            Context buttonContext = automaticButton.getContext();
            // `mutate()` gives this button its own drawable state, so tinting does not change
            // other users of the same checkmark resource. It is sized 7dp square because compound
            // drawables need explicit bounds.
            Drawable check = buttonContext.getDrawable(R.drawable.halo_checkmark);
            Drawable tintedCheck = check.mutate();
            tintedCheck.setTint(accent);
            int checkSize = toDp(7);
            tintedCheck.setBounds(0, 0, checkSize, checkSize);
            // The relative setter puts the checkmark at the end side: right of the text in
            // left-to-right layouts.
            automaticButton.setCompoundDrawablesRelative(null, null, tintedCheck, null);
            automaticButton.setCompoundDrawablePadding(toDp(3));
        }

        automaticButton.setSelected(selected);

        boolean automaticEnabled;
        HaloRegionSettings currentForAvailability = this.regionState;
        // Enabled only when no switch is in progress and a snapshot exists that reports the
        // automatic choice available; with a null `regionState` the button is always disabled.
        if (!this.switching && currentForAvailability != null && currentForAvailability.isAvailable(automaticPreference)) {
            automaticEnabled = true;
        } else {
            automaticEnabled = false;
        }
        automaticButton.setEnabled(automaticEnabled);

        // Disabled text uses the muted color, so a selected but unavailable button still shows its
        // checkmark with greyed text.
        int buttonTextColor = automaticButton.isEnabled()
                ? this.theme.textColor
                : surface;
        automaticButton.setTextColor(buttonTextColor);

        RecoveryClickListener automaticClick = new RecoveryClickListener(
                this,
                1,
                automaticPreference
        );
        automaticButton.setOnClickListener(automaticClick);

        // -2 is WRAP_CONTENT: the button is as wide as its text and padding, 26dp tall.
        LinearLayout.LayoutParams automaticParams = new LinearLayout.LayoutParams(
                -2,
                toDp(26)
        );
        layout.addView(automaticButton, automaticParams);

        // Posted to the layout's message queue, so it runs after this `rebuild` has returned and
        // the new views have been attached.
        layout.post(new PostAction(automaticButton, Gravity.CENTER, this));

        // Usable width is the screen width minus 12dp, floored at 1px, e.g. 1080px at density 3
        // gives 1080 − 36 = 1044.
        int padding = toDp(12);
        int alignedWidth = getContext().getResources().getDisplayMetrics().widthPixels - padding;
        if (alignedWidth < 1) {
            alignedWidth = 1;
        }

        // The map is at least 224dp wide; in the example 1044 beats 672, so 1044 is used.
        float widthFactor = Math.max(alignedWidth, toDp(224));

        // Font scales below 1 are ignored, so the map never shrinks. Larger text widens the map so
        // labels keep their spacing, e.g. 1.3 × 1044 = 1357.2, rounded to 1357.
        float fontScale = getContext().getResources().getConfiguration().fontScale;
        if (fontScale < 1.0f) {
            fontScale = 1.0f;
        }

        // Height is half the width by integer division (1357 / 2 = 678), keeping the 2:1 frame
        // that the 360° by 144° projection below assumes.
        int mapWidth = HaloUtils.roundToInt(widthFactor * fontScale);
        int mapHeightPx = mapWidth / 2;

        HaloRegionSettings cityRegion = this.regionState;
        ArrayList<RegionInfo> regions = cityRegion != null ? cityRegion.regions : null;
        List<RegionPin> visibleCities = RegionPickerDialog.CITIES;

        // When the snapshot lists regions, that list replaces CITIES entirely. It is run through
        // the helper objects and `CollectionUtils.sortedWith`, then each IndexedValue is unwrapped
        // back into a RegionInfo, and the resulting order sets the order of markers and labels.
        if (regions != null) {
            DispatchingCallback availableOnly = new DispatchingCallback(13);
            PredicateFilter filter = new PredicateFilter(5, regions);
            ArrayIterable validRegions = new ArrayIterable(2, filter);
            DispatchingTask keepIfAvailable = new DispatchingTask(17, availableOnly);
            DispatchingCallback toRegionInfo = new DispatchingCallback(12);
            Function1[] steps = new Function1[] { keepIfAvailable, toRegionInfo };
            ChainIterable chain = new ChainIterable(steps);

            Iterable<IndexedValue<?>> reportedRegions = CollectionUtils.sortedWith(validRegions, chain);

            // The size is only a capacity hint for the list that receives the unwrapped regions.
            int size = CollectionUtils2.sizeOrDefault(reportedRegions);
            ArrayList<RegionInfo> reportedRegionList = new ArrayList<>(size);
            for (IndexedValue<?> entry : reportedRegions) {
                reportedRegionList.add((RegionInfo) entry.getValue());
            }

            // Each reported region yields at most one pin, so the map can show fewer cities than
            // the region list holds.
            ArrayList<RegionPin> derivedCities = new ArrayList<>();
            Iterator<RegionInfo> reportedIterator = reportedRegionList.iterator();
            while (reportedIterator.hasNext()) {
                RegionInfo regionInfo = reportedIterator.next();

                // A linear search by id; the first built-in pin with the region's id is used.
                RegionPin builtInMatch = null;
                for (RegionPin city : visibleCities) {
                    if (city.id.equals(regionInfo.regionId)) {
                        builtInMatch = city;
                        break;
                    }
                }

                String regionId = regionInfo.regionId;

                RegionPin matchedCity = builtInMatch;
                String displayName = regionInfo.displayName;
                Double latitude = regionInfo.latitude;
                Double longitude = regionInfo.longitude;
                String mapLabel = regionInfo.mapLabel;
                String labelAnchor = regionInfo.labelAnchor;

                // Regions that report their own coordinates are placed directly.
                if (mapLabel != null && latitude != null && longitude != null) {
                    Locale root = Locale.ROOT;
                    String uppercaseMapLabel = mapLabel.toUpperCase(root);

                    // Uppercasing with Locale.ROOT keeps the label independent of the device
                    // language, e.g. a Turkish locale would otherwise turn "i" into a dotted
                    // capital.
                    RegionPin requestedCity = new RegionPin(
                            regionId,
                            uppercaseMapLabel,
                            longitude,
                            latitude,
                            labelAnchor
                    );
                    derivedCities.add(requestedCity);
                    continue;
                }

                // A region without its own label and coordinates, and with no built-in pin of the
                // same id, gets no marker.
                if (matchedCity == null) {
                    continue;
                }

                String cityLabel;
                // The display name replaces the built-in label only when it differs from the id,
                // e.g. id "de-fra" with display name "Frankfurt am Main" shows "FRANKFURT AM
                // MAIN", while display name "de-fra" keeps "FRANKFURT".
                if (!displayName.equals(regionId)) {
                    cityLabel = displayName;
                } else {
                    cityLabel = null;
                }

                String label = matchedCity.label;

                if (cityLabel != null) {
                    Locale root = Locale.ROOT;
                    String uppercaseDisplayName = cityLabel.toUpperCase(root);
                    label = uppercaseDisplayName;
                }

                // A region's own anchor overrides the built-in one; coordinates always come from
                // the built-in pin on this path.
                String anchor = labelAnchor;
                if (anchor == null) {
                    anchor = matchedCity.anchor;
                }

                RegionPin remappedCity = new RegionPin(
                        matchedCity.id,
                        label,
                        matchedCity.longitude,
                        matchedCity.latitude,
                        anchor
                );
                derivedCities.add(remappedCity);
            }

            // From here on, `visibleCities` is the derived list: empty if no region qualified, and
            // then no markers or labels are drawn.
            visibleCities = derivedCities;
        }

        // Measuring with UNSPECIFIED specs yields each label's natural single-line size, which the
        // placement step needs before any label is laid out.
        int unspecifiedMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int labelCount = CollectionUtils2.sizeOrDefault(visibleCities);
        ArrayList<CityMarker> cityMarkers = new ArrayList<>(labelCount);
        Iterator<RegionPin> markerIterator0 = visibleCities.iterator();

        while (markerIterator0.hasNext()) {
            RegionPin city = markerIterator0.next();

            TextView labelMeasurer = createCityLabel(city, mutedText);

            labelMeasurer.measure(unspecifiedMeasureSpec, unspecifiedMeasureSpec);

            String id = city.id;

            // Map longitude -180..180 and latitude 84..-60 onto the map image.
            double shiftedLongitude = city.longitude + 180;
            // Longitude maps linearly across the width, e.g. Sydney at 151.21 on a 1357px map:
            // (151.21 + 180) × 1357 / 360 ≈ 1248.5.
            double scaledLongitude = shiftedLongitude * mapWidth;
            float mapX = (float) (scaledLongitude / 360);

            // Latitude maps top-down over 144 degrees, e.g. Sydney at −33.87 on a 678px map: (84 +
            // 33.87) × 678 / 144 ≈ 555.0. Points outside 84..−60 fall off the map; only labels are
            // clamped later, not these points.
            double shiftedLatitude = 84 - city.latitude;
            double scaledLatitude = shiftedLatitude * mapHeightPx;
            float mapY = (float) (scaledLatitude / 144);

            int labelWidth = labelMeasurer.getMeasuredWidth();
            int labelHeight = labelMeasurer.getMeasuredHeight();
            String anchor = city.anchor;

            CityMarker marker = new CityMarker(
                    id,
                    mapX,
                    mapY,
                    labelWidth,
                    labelHeight,
                    anchor
            );

            cityMarkers.add(marker);
        }

        List<String> supportedDirections = Directions.VALID;
        int markerSpacing = toDp(13);
        int interactionGap = toDp(2);
        labelCount = CollectionUtils2.sizeOrDefault(cityMarkers);

        ArrayList<CityPlacement> cityPlacements = new ArrayList<>(labelCount);
        Iterator<CityMarker> markerIterator1 = cityMarkers.iterator();

        while (markerIterator1.hasNext()) {
            CityMarker marker = markerIterator1.next();

            String supportedAnchor = marker.anchor;
            // A null anchor or one not in `Directions.VALID` falls back to "s", placing the label
            // centered below the point.
            if (supportedAnchor == null || !Directions.VALID.contains(supportedAnchor)) {
                supportedAnchor = null;
            }

            if (supportedAnchor == null) {
                supportedAnchor = "s";
            }

            int placedWidth = marker.labelWidth;

            float gap = (float) markerSpacing;
            int labelHeight = marker.labelHeight;
            // Labels sit 13dp + 2dp = 15dp from the point (45px at density 3). Diagonal anchors
            // use 0.71 of that distance on each axis, roughly 1/√2, so they stay about 15dp away
            // (about 32px per axis).
            float interactiveRadius = gap + (float) interactionGap;
            float diagonal = 0.71f * interactiveRadius;

            Pair<Float, Float> position = null;

            // Each case gives the label's top-left corner so the label lies on that side of the
            // point: north and south centered horizontally, east and west centered vertically, and
            // diagonals touching at a corner.
            switch (supportedAnchor) {
                case "n":
                    position = new Pair<>(
                            marker.x - (float) placedWidth / 2.0f,
                            (marker.y - interactiveRadius) - (float) labelHeight
                    );
                    break;
                case "ne":
                    position = new Pair<>(
                            marker.x + diagonal,
                            (marker.y - diagonal) - (float) labelHeight
                    );
                    break;
                case "e":
                    position = new Pair<>(
                            marker.x + interactiveRadius,
                            marker.y - (float) labelHeight / 2.0f
                    );
                    break;
                case "se":
                    position = new Pair<>(
                            marker.x + diagonal,
                            marker.y + diagonal
                    );
                    break;
                case "w":
                    position = new Pair<>(
                            (marker.x - interactiveRadius) - (float) placedWidth,
                            marker.y - (float) labelHeight / 2.0f
                    );
                    break;
                case "nw":
                    position = new Pair<>(
                            (marker.x - diagonal) - (float) placedWidth,
                            (marker.y - diagonal) - (float) labelHeight
                    );
                    break;
                case "s":
                    position = new Pair<>(
                            marker.x - (float) placedWidth / 2.0f,
                            marker.y + interactiveRadius
                    );
                    break;
            }

            // Any anchor with no case above, such as "sw", gets this position: left of the point
            // and below it on the diagonal.
            if (position == null) {
                position = new Pair<>(
                        (marker.x - diagonal) - (float) placedWidth,
                        marker.y + diagonal
                );
            }

            float left = position.first;
            float top = position.second;

            String regionId = marker.id;

            // Positions are rounded to whole pixels before clamping, since layout margins are
            // integers.
            int alignedLeft = HaloUtils.roundToInt(left);
            int alignedTop = HaloUtils.roundToInt(top);

            // Keeps each label inside the map: left within 0..mapWidth−width and top within
            // 0..mapHeight−height. A label larger than the map gets a bound of 0 and is pinned to
            // the top or left edge. E.g. Sydney "s" with a 45px label: top 555 + 45 = 600, within
            // 678 − 45 = 633, so unchanged.
            int maxTravelX = mapWidth - placedWidth;
            int maxX = Math.max(0, maxTravelX);

            int maxTravelY = mapHeightPx - labelHeight;
            int maxY = Math.max(0, maxTravelY);

            int clampedX = HaloUtils.coerceInIntRange(alignedLeft, 0, maxX);
            int clampedY = HaloUtils.coerceInIntRange(alignedTop, 0, maxY);

            CityPlacement cityPlacement = new CityPlacement(
                    regionId,
                    supportedAnchor,
                    clampedX,
                    clampedY,
                    placedWidth,
                    labelHeight
            );

            cityPlacements.add(cityPlacement);
        }

        Context mapContext = getContext();
        // Clipping is off so markers near the map edge can draw past its bounds. Forcing
        // left-to-right keeps left margins and the projection unmirrored in right-to-left locales.
        FrameLayout mapLayout = new FrameLayout(mapContext);
        mapLayout.setClipChildren(false);
        mapLayout.setClipToPadding(false);
        mapLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        mapLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        Context imageContext = mapLayout.getContext();
        ImageView worldMap = new ImageView(imageContext);
        worldMap.setImageResource(R.drawable.halo_region_world_map);
        // FIT_XY stretches the image to exactly the 2:1 map size, so the projected coordinates
        // line up with it.
        worldMap.setScaleType(ImageView.ScaleType.FIT_XY);
        worldMap.setAlpha(0.88f);
        worldMap.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        FrameLayout.LayoutParams worldMapParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        mapLayout.addView(worldMap, worldMapParams);

        int markerSize = toDp(26);

        // Pairs by index. `cityMarkers` was built one per city in `visibleCities` order, so each
        // pin meets its own projected point.
        List<Pair<RegionPin, CityMarker>> centerMarkers =
                CollectionUtils.zipPairs(visibleCities, cityMarkers);

        Iterator<Pair<RegionPin, CityMarker>> markerPairIterator = centerMarkers.iterator();

        while (markerPairIterator.hasNext()) {
            Pair<RegionPin, CityMarker> pair = markerPairIterator.next();

            RegionPin city = pair.first;
            CityMarker marker = pair.second;

            String regionId = city.id;
            HaloRegionPreference preference = new HaloRegionPreference(regionId);

            // With no snapshot every city is unavailable and unselected, and `pointing` tells the
            // icon whether a snapshot exists at all.
            boolean available = false;
            HaloRegionSettings availabilityRegion = this.regionState;
            if (availabilityRegion != null && availabilityRegion.isAvailable(preference)) {
                available = true;
            }

            HaloRegionSettings selectedRegion = this.regionState;
            boolean citySelected = Checks.areEqual(
                    selectedRegion != null ? selectedRegion.preference : null,
                    preference
            );

            Context iconContext = mapLayout.getContext();

            int pointColor = available ? accent : surface;
            HaloPalette statusTheme = this.theme;
            int statusBackground = statusTheme.backgroundColor;
            boolean pointing = this.regionState != null;

            StatusIconView statusIcon = new StatusIconView(
                    iconContext,
                    pointColor,
                    statusBackground,
                    available,
                    citySelected,
                    pointing
            );
            // The marker, not the text label, is the accessible element: it carries the spoken
            // city name, takes focus, and its delegate receives the selection state, availability,
            // city and preference.
            statusIcon.setContentDescription(LabelFormat.toSpokenLabel(city.label));
            statusIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            statusIcon.setFocusable(true);
            statusIcon.setAccessibilityDelegate(
                    new ProtectionAccessibilityDelegate(
                            citySelected,
                            available,
                            this,
                            city,
                            preference
                    )
            );

            // Markers are 26dp squares centered on the projected point by subtracting half the
            // size from each coordinate, e.g. at density 3 Sydney's left margin is 1248.5 − 39 ≈
            // 1209.
            int centeredMarkerSize = markerSize;
            FrameLayout.LayoutParams markerParams = new FrameLayout.LayoutParams(
                    centeredMarkerSize,
                    centeredMarkerSize
            );

            float markerX = marker.x;
            int halfMarkerSize = centeredMarkerSize;
            float markerHalfSize = (float) halfMarkerSize / 2.0f;

            float markerLeft = markerX - markerHalfSize;
            markerParams.leftMargin = HaloUtils.roundToInt(markerLeft);

            float markerY = marker.y;
            float centeredTop = markerY - markerHalfSize;
            markerParams.topMargin = HaloUtils.roundToInt(centeredTop);

            mapLayout.addView(statusIcon, markerParams);
        }

        // Labels are added after all markers because later FrameLayout children draw on top, so a
        // label is never hidden under a neighboring marker.
        List<Pair<RegionPin, CityPlacement>> labelPairs = CollectionUtils.zipPairs(
                visibleCities,
                cityPlacements
        );

        Iterator<Pair<RegionPin, CityPlacement>> labelIterator = labelPairs.iterator();

        while (labelIterator.hasNext()) {
            Pair<RegionPin, CityPlacement> labelPair = labelIterator.next();

            RegionPin city = labelPair.first;
            CityPlacement cityPlacement = labelPair.second;

            HaloRegionSettings selectedRegion = this.regionState;

            int labelColor;

            // Label color mirrors the marker: accent when the snapshot reports the city available,
            // muted otherwise or when there is no snapshot.
            if (selectedRegion != null) {
                String regionId = city.id;
                HaloRegionPreference preference = new HaloRegionPreference(regionId);

                boolean available = selectedRegion.isAvailable(preference);

                if (!available) {
                    labelColor = surface;
                } else {
                    labelColor = accent;
                }
            } else {
                labelColor = surface;
            }

            TextView cityLabel = createCityLabel(city, labelColor);

            int labelWidth = cityPlacement.width;
            int labelHeight = cityPlacement.height;
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                    labelWidth,
                    labelHeight
            );

            // These are the clamped, already rounded placement values, so margins keep each label
            // inside the map frame.
            labelParams.leftMargin = cityPlacement.x;
            labelParams.topMargin = cityPlacement.y;

            mapLayout.addView(cityLabel, labelParams);
        }

        // One listener covers the whole map surface and is given the projected marker points, so
        // touches anywhere on the map are handled there rather than by each marker view.
        ProtectionTouchListener mapTouchListener = new ProtectionTouchListener(cityMarkers, this);
        mapLayout.setOnTouchListener(mapTouchListener);

        Context scrollContext = getContext();
        HorizontalScrollView horizontalScroll = new HorizontalScrollView(scrollContext);
        // The scroll bar appears only when the map is wider than the usable width, e.g. at font
        // scale 1.3 the 1357px map exceeds 1044px and scrolls; at 1.0 on a wide screen it fits.
        horizontalScroll.setHorizontalScrollBarEnabled(mapWidth > alignedWidth);

        int mapSurfaceWidth = mapWidth;
        int mapSurfaceHeight = mapHeightPx;
        FrameLayout.LayoutParams mapLayoutParams = new FrameLayout.LayoutParams(
                mapSurfaceWidth,
                mapSurfaceHeight
        );

        horizontalScroll.addView(mapLayout, mapLayoutParams);

        int mapTopIndent = toDp(2);
        // -1 is MATCH_PARENT: the scroll view spans the column and is exactly as tall as the map.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                -1,
                mapSurfaceHeight
        );

        scrollParams.topMargin = mapTopIndent;

        layout.addView(horizontalScroll, scrollParams);

        LinearLayout statusLayout = this.statusLayout;
        // The row is rebuilt from scratch like the rest, since `rebuild` reuses the same
        // LinearLayout each time.
        statusLayout.removeAllViews();

        String status = null;

        boolean isSwitching = this.switching;
        boolean isUnavailable = this.unavailable;
        boolean showTryAgain = this.showTryAgain;
        boolean canChangeRegion = ((Boolean) this.enabledProvider.invoke());

        boolean changingRegion = this.changingRegion;

        // The first matching state wins: switching, then unavailable, then retry, then the "TAP A
        // CITY" prompt. With none of these and changes disabled or in progress there is no status
        // at all.
        if (isSwitching) {
            status = "SWITCHING";
        } else if (isUnavailable) {
            status = "UNAVAILABLE";
        } else if (showTryAgain) {
            status = "TRY AGAIN";
        } else if (canChangeRegion && !changingRegion) {
            status = "TAP A CITY";
        }

        if (status != null) {

            // Only the retry state is interactive: a background-less button whose enabled state
            // comes from its own provider call, colored with the success color when enabled and
            // muted when not.
            if (status.equals("TRY AGAIN")) {
                Context statusButtonContext = getContext();
                Button actionButton = new Button(statusButtonContext);

                actionButton.setText(status);

                actionButton.setAllCaps(false);
                actionButton.setTextSize(12f);
                actionButton.setTypeface(Typeface.create(
                        "sans-serif-medium",
                        Typeface.NORMAL
                ));

                actionButton.setBackground(null);
                actionButton.setStateListAnimator(null);

                actionButton.setMinWidth(0);
                actionButton.setMinimumWidth(0);

                actionButton.setPadding(
                        0,
                        0,
                        toDp(12),
                        0
                );

                AccessibilityUtils.setAccessibilityLabelWithDefaults(
                        actionButton,
                        "TRY AGAIN",
                        null,
                        "Couldn’t confirm the connection region.",
                        2
                );

                // Another fresh provider call, so the retry button can differ from the flag read
                // for the status choice if the provider's answer changed in between.
                boolean canRetry = ((Boolean) this.enabledProvider.invoke());

                actionButton.setEnabled(canRetry);

                int retryTextColor;

                if (!actionButton.isEnabled()) {
                    retryTextColor = surface;
                } else {
                    retryTextColor = this.theme.successColor;
                }

                actionButton.setTextColor(retryTextColor);

                ClickHandler retryClick = new ClickHandler(2, this);
                actionButton.setOnClickListener(retryClick);

                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                        -2,
                        -2
                );

                statusLayout.addView(actionButton, buttonParams);

            } else {

                // The switching state adds a 16dp indeterminate spinner, tinted with the warning
                // color and hidden from accessibility, before the status text.
                if (status.equals("SWITCHING")) {
                    Context indicatorContext = getContext();
                    ProgressBar switchingIndicator = new ProgressBar(indicatorContext);

                    switchingIndicator.setIndeterminate(true);

                    ColorStateList indicatorTint = ColorStateList.valueOf(
                            this.theme.warningColor
                    );
                    switchingIndicator.setIndeterminateTintList(indicatorTint);

                    switchingIndicator.setImportantForAccessibility(
                            View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    );

                    int indicatorSize = toDp(16);
                    LinearLayout.LayoutParams indicatorParams =
                            new LinearLayout.LayoutParams(indicatorSize, indicatorSize);

                    indicatorParams.setMarginEnd(toDp(6));

                    statusLayout.addView(switchingIndicator, indicatorParams);
                }

                Context statusContext = getContext();
                TextView statusText = new TextView(statusContext);

                statusText.setText(status);

                statusText.setTextSize(12f);
                statusText.setTypeface(Typeface.create(
                        "sans-serif-medium",
                        Typeface.NORMAL
                ));

                statusText.setTextColor(secondaryText);

                statusLayout.addView(statusText);
            }
        }

        // The row is attached only when a status produced a child, so no empty row takes space in
        // the panel.
        if (statusLayout.getChildCount() > 0) {
            LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                    -1,
                    -2
            );
            layout.addView(statusLayout, statusParams);
        }
    }

    /**
     * Built-in pins as (id, label, longitude, latitude, anchor). They are drawn when the snapshot
     * has no region list, and are looked up by id for reported regions lacking their own label and
     * coordinates.
     */
    public static final List CITIES = CollectionsKt.listOf(new RegionPin[]{new RegionPin("br-gru", "SÃO PAULO", -46.63, -23.55, "s"), new RegionPin("au-syd", "SYDNEY", 151.21, -33.87, "s"), new RegionPin("us-lax", "LOS ANGELES", -118.24, 34.05, "s"), new RegionPin("ca-yyz", "TORONTO", -88.4, 47.6, "n"), new RegionPin("us-ewr", "NEW YORK", -65.2, 36.7, "se"), new RegionPin("gb-lon", "LONDON", -9.1, 51.5, "n"), new RegionPin("de-fra", "FRANKFURT", 17.7, 50.1, "e"), new RegionPin("sg-sin", "SINGAPORE", 103.82, 1.35, "s"), new RegionPin("jp-tyo", "TOKYO", 139.69, 35.68, "s")});
}
