/*
 * Four ordered tiers, each holding a fixed base and growth value exposed through accessors.
 */
package de.ixvenia.pathweaver.progression;

public enum SkillTier {
	/**
	 * Both values rise with each later tier.
	 */
	I(10, 7),
	II(15, 10),
	III(25, 14),
	IV(40, 20);

	private final int base;
	private final int growth;

	SkillTier(int base, int growth) {
		this.base = base;
		this.growth = growth;
	}

	public int base() {
		return base;
	}

	public int growth() {
		return growth;
	}
}
