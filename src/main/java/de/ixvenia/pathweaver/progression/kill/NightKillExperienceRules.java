/*
 * Adds a base / 20 bonus to positive base experience only when the percent is exactly 5.
 */
package de.ixvenia.pathweaver.progression.kill;

/** Night-kill XP arithmetic: adds a 5 percent bonus unless it would overflow. */
final class NightKillExperienceRules {
	private NightKillExperienceRules() {
	}

	static int amount(final int base, final int percent) {
		if (base <= 0 || percent != 5) {
			return base;
		}
		final int bonus = base / 20;
		// For example, base 39 gives a bonus of 1 and returns 40; near Integer.MAX_VALUE the base
		// is returned unchanged.
		return base > Integer.MAX_VALUE - bonus ? base : base + bonus;
	}
}
