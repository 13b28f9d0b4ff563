/*
 * Generates a JSON balance profile into the data-pack output during a data run. The provider loops
 * over every Skill constant. For each skill it writes the id, the tier name, the max level and a
 * list of upgrade costs taken from BalanceCurves.upgradeCost, then saves the document through the
 * run's cache.
 */
package de.ixvenia.pathweaver.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.ixvenia.pathweaver.progression.BalanceCurves;
import de.ixvenia.pathweaver.progression.Skill;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.neoforged.neoforge.data.event.GatherDataEvent;

public final class PathweaverDataGenerators
{
    private PathweaverDataGenerators()
    {
    }

    /**
     * Only the client variant of the gather event is handled. createProvider hands the pack output
     * to the provider's constructor.
     */
    public static void gatherData(final GatherDataEvent.Client event)
    {
        event.createProvider(BalanceProfileProvider::new);
    }

    private static final class BalanceProfileProvider implements DataProvider
    {
        private final Path target;

        private BalanceProfileProvider(final PackOutput output)
        {
            // The file goes under the data-pack output root, inside a namespace folder and then a
            // pathweaver subfolder.
            this.target = output.getOutputFolder(PackOutput.Target.DATA_PACK)
                    .resolve("dtc_survivor_skills")
                    .resolve("pathweaver/balance_profile.json");
        }

        @Override
        public CompletableFuture<?> run(final CachedOutput cache)
        {
            final JsonObject root = new JsonObject();
            root.addProperty("schema", 1);
            // This formula is only descriptive text. The actual numbers come from BalanceCurves,
            // so the string must be kept in step with that code by hand.
            root.addProperty(
                    "cost_formula",
                    "round_to_five(base[tier] + growth[tier] * (level + 1)^1.65)");

            final JsonArray skills = new JsonArray();
            for (final Skill skill : Skill.values())
            {
                final JsonObject entry = new JsonObject();
                entry.addProperty("id", skill.id());
                entry.addProperty("tier", skill.tier().name());
                entry.addProperty("max_level", skill.maxLevel());
                final JsonArray costs = new JsonArray();
                // Writes one cost per current level from 0 to maxLevel - 1. A skill with max level
                // 5 gets five entries; a max level of 0 gives an empty array.
                for (int level = 0; level < skill.maxLevel(); level++)
                {
                    costs.add(BalanceCurves.upgradeCost(skill, level));
                }
                entry.add("upgrade_costs", costs);
                skills.add(entry);
            }
            root.add("skills", skills);
            // Serializes the tree and passes it to the cache, returning the future the data run
            // waits on.
            return DataProvider.saveStable(cache, root, this.target);
        }

        @Override
        public String getName()
        {
            return "DTC: Survivor Skills original balance profile";
        }
    }
}
