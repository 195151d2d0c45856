/*
 * A single touch listener with two behaviours, chosen by which constructor built it. In mode 0 the
 * payload is a list of CityMarker. On finger-up it finds the nearest marker within 32dp. If
 * regionState says that city is available, it passes the city's preference to sheet.callbacks.
 * Otherwise it marks the sheet unavailable and rebuilds it. In mode 1 the payload is a DragState.
 * The sheet's decor view follows a downward drag and is dismissed past 48dp, or else springs back.
 */
package app.halo.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import app.halo.HaloRegionPreference;
import app.halo.HaloRegionSettings;
import app.runtime.DragState;

import java.util.Iterator;
import java.util.List;

/**
 * Touch handling for the region sheet: mode 0 picks the nearest city on the map,
 * mode 1 lets the sheet be pulled down to dismiss.
 */
public final class ProtectionTouchListener implements View.OnTouchListener {
  /**
   * 0 from the list constructor, 1 from the DragState constructor. Any non-zero value takes the
   * drag branch, and payload is cast according to mode.
   */
  public final int mode;

  public final Object payload;

  public final RegionPickerDialog sheet;

  public ProtectionTouchListener(final List payload, final RegionPickerDialog sheet) {
    this.mode = 0;

    this.payload = payload;
    this.sheet = sheet;

  }

  public ProtectionTouchListener(final RegionPickerDialog sheet, final DragState payload) {
    this.mode = 1;

    this.sheet = sheet;
    this.payload = payload;

  }

  @Override
  public final boolean onTouch(final View view, final MotionEvent event) {
    final int mode = this.mode;
    final Object payload = this.payload;
    final RegionPickerDialog sheet = this.sheet;
    switch (mode) {
      case 0:
        {
          final Iterable iterable = (List) payload;
          // Every event is consumed (true below), so ACTION_DOWN is kept and ACTION_UP arrives
          // here. Only ACTION_UP does any work.
          if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            final List cities = RegionPickerDialog.CITIES;
            final float x = event.getX();
            final float y = event.getY();
            // 32dp tap tolerance around the touched point.
            final float tolerance = sheet.toDp(32);
            // Nearest marker inside the tap tolerance wins.
            final Iterator iterator = iterable.iterator();
            // With an empty list, next stays null and nothing is selected. With one element, that
            // element is taken without measuring a distance here.
            Object next = null;
            if (iterator.hasNext()) {
              next = iterator.next();
              if (iterator.hasNext()) {
                final CityMarker city = (CityMarker) next;
                float best = (float) Math.hypot(city.x - x, city.y - y);
                do {
                  Object element = iterator.next();
                  final CityMarker candidate = (CityMarker) element;
                  final float distance = (float) Math.hypot(candidate.x - x, candidate.y - y);
                  // A strict comparison, so on equal distances the earlier marker in the list
                  // wins. For example, markers at 10 and 10 keep the first one.
                  if (Float.compare(best, distance) > 0) {
                    next = element;
                    best = distance;
                  }
                } while (iterator.hasNext());
              }
            }
            CityMarker selected = (CityMarker) next;
            if (selected != null) {
              // The hit test runs only on the single nearest marker. For example, if toDp(32)
              // returned 84 and the nearest marker were 90 away, no city would be picked, even
              // though others exist.
              if (!((float) Math.hypot(selected.x - x, selected.y - y) <= tolerance)) {
                selected = null;
              }
            }
            final HaloRegionPreference pin = selected != null ? new HaloRegionPreference(selected.id) : null;
            // Taps are ignored while the sheet is switching.
            if (!(pin == null || sheet.switching)) {
              HaloRegionSettings settings = sheet.regionState;
              // A null regionState counts as unavailable. The tap then falls through to the
              // unavailable branch below.
              if (settings != null && settings.isAvailable(pin)) {
                // Because this listener consumes the touch, the view's own click handling never
                // runs. performClick stands in for it before the selection callback fires.
                view.performClick();
                sheet.callbacks.invoke(pin);
                return true;
              }
            }
            if (!(pin == null || sheet.switching)) {
              // The sheet is flagged unavailable with "try again" hidden, and rebuild() redraws it
              // from those flags.
              sheet.unavailable = true;
              sheet.showTryAgain = false;
              sheet.rebuild();
            }
          }
          return true;
        }
      default:
        {
          final DragState drag = (DragState) payload;
          final Window window = sheet.getWindow();
          final View source;
          if (window != null) {
            source = window.getDecorView();
          } else {
            source = null;
          }
          // With no window there is nothing to move, so the event is left to the view.
          if (source == null) return false;
          switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
              {
                // Raw screen Y is used because the view itself moves. A view-relative Y would
                // shift as translationY changes.
                drag.startY = event.getRawY();
                break;
              }

            case MotionEvent.ACTION_MOVE:
              {
                // Clamped at 0 so that an upward drag never lifts the sheet. For example, with
                // startY 500, raw 450 gives 0 and raw 560 gives 60.
                source.setTranslationY(Math.max(0.0f, event.getRawY() - drag.startY));
                break;
              }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
              {
                // CANCEL is handled like UP, so an interrupted drag still either dismisses the
                // sheet or resets it.
                if (source.getTranslationY() > sheet.toDp(48)) {
                  sheet.dismiss();
                } else {
                  source.animate().translationY(0f).start();
                }
                break;
              }
          }
          return true;
        }
    }
  }
}
