/*
 * Declares the mod's items across two deferred registers: the b7_skills one holds the handbook and
 * the tonic, and a second under pathweaver_progression holds another handbook entry. Both
 * registers must be registered on the mod event bus for their items to exist.
 */
package de.ixvenia.pathweaver.registry;

import de.ixvenia.pathweaver.item.SurvivorSkillsHandbookItem;
import de.ixvenia.pathweaver.progression.RenewalTonicItem;

import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    public static final DeferredRegister.Items REGISTRY = DeferredRegister.createItems("b7_skills");
    /**
     * A separate register is needed because each DeferredRegister binds all of its entries to one
     * namespace.
     */
    public static final DeferredRegister.Items LEGACY_REGISTRY = DeferredRegister.createItems("pathweaver_progression");

    public static final DeferredItem<SurvivorSkillsHandbookItem> SURVIVOR_SKILLS_HANDBOOK = REGISTRY.registerItem(
            "survivor_skills_handbook",
            SurvivorSkillsHandbookItem::new,
            properties -> properties.stacksTo(1).rarity(Rarity.UNCOMMON)
    );

    /**
     * Like the handbook it stacks to one; only its rarity differs.
     */
    public static final DeferredItem<RenewalTonicItem> RENEWAL_TONIC = REGISTRY.registerItem(
            "renewal_tonic",
            RenewalTonicItem::new,
            properties -> properties.stacksTo(1).rarity(Rarity.RARE)
    );

    /** Legacy alias under the old namespace; it is not listed in the creative tab. */
    public static final DeferredItem<SurvivorSkillsHandbookItem> PATHWEAVER_CODEX = LEGACY_REGISTRY.registerItem(
            "pathweaver_codex",
            SurvivorSkillsHandbookItem::new,
            properties -> properties.stacksTo(1).rarity(Rarity.UNCOMMON)
    );

    private ModItems() {}
}
