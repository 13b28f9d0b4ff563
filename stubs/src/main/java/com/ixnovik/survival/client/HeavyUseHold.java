// Stand-in for the sibling mod b7_survival's HeavyUseHold: tracks use-key presses so one held press asks for one heavy attack.
package com.ixnovik.survival.client;

/**
 * A press is latched by its first use event and ends with a physical release (without toggle-use),
 * a toggle back to up or a press that toggles down again (with toggle-use), or a tick that sees the
 * key up. Repeat use events of a latched press are SUPPRESSed, except with an empty main hand and
 * without toggle-use, where a held fist keeps swinging.
 */
public final class HeavyUseHold {
    public enum Decision { PASS, SUPPRESS }

    private boolean latched;

    /** True when the next use event starts a new press. */
    public boolean newPress() {
        return !latched;
    }

    public Decision onUse(boolean toggleUse, boolean mainHandEmpty) {
        boolean first = !latched;
        latched = true;
        if (first || (mainHandEmpty && !toggleUse)) return Decision.PASS;
        return Decision.SUPPRESS;
    }

    public void reset() {
        latched = false;
    }

    /** A physical release ends the press, unless toggle-use keeps the key logically down. */
    public void physicalRelease(boolean toggle) {
        if (!toggle) latched = false;
    }

    /** With toggle-use, a press that flips the key state starts (down) or ends (up) a press. */
    public void toggled(boolean nowDown) {
        latched = false;
    }

    /** Per tick: a key seen up, or input that cannot reach the world, ends the press. */
    public void observe(boolean useDown, boolean noScreenAndFocused, boolean toggle) {
        if (!useDown || (!noScreenAndFocused && !toggle)) latched = false;
    }
}
