/*
 * Maps trap levels 1 to 5 to 15 through 75 percent, with other levels giving zero, and floors the
 * scaled experience.
 */
package de.ixvenia.pathweaver.progression.kill;

/** Pinned electrical-trap kill XP fractions. */
public final class ElectricalTrapExperienceRules {
	private ElectricalTrapExperienceRules() {
	}

	public static int percent(final int level) {
		return switch (level) {
			case 1 -> 15;
			case 2 -> 30;
			case 3 -> 45;
			case 4 -> 60;
			case 5 -> 75;
			default -> 0;
		};
	}

	/** Integer floor. Zero, disabled, invalid, or sub-floor grants produce nothing. */
	public static int amount(final int baseExperience, final int level) {
		// Long multiplication avoids overflow. For example, base 7 at level 2 gives 7 * 30 / 100 =
		// 2.
		return baseExperience <= 0 ? 0 : (int) (baseExperience * (long) percent(level) / 100L);
	}
}
