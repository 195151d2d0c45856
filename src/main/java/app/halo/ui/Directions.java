/*
 * An immutable list of the eight anchors, clockwise from north; List.of rejects both changes and
 * nulls.
 */
package app.halo.ui;

import java.util.List;

/** The compass anchors a city label may take around its point; anything else falls back to "s". */
public final class Directions {
    public static final List<String> VALID = List.of("n", "ne", "e", "se", "s", "sw", "w", "nw");

    private Directions() {
    }
}
