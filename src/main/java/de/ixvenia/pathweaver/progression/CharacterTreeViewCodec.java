/*
 * Serializes a CharacterTreeView into a fixed binary layout: a schema byte, the catalog version,
 * four ledger fields, 62 rank ints, the purchase mask and an undo byte. read consumes the same
 * fields in the same order and rejects any value that differs from what this side would write.
 * Changing the field order on one side only would desynchronize the stream.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.progression.tree.SkillTreeActivation;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;
import de.ixvenia.pathweaver.progression.tree.SkillTreeRanks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;

/** Wire codec for the versioned tree view with its fixed 62 ranks. */
final class CharacterTreeViewCodec {

    private CharacterTreeViewCodec() {
    }

    static void write(RegistryFriendlyByteBuf buffer, CharacterTreeView view) {
        buffer.writeByte(CharacterTreeView.VIEW_SCHEMA);
        buffer.writeInt(view.catalogVersion());
        CharacterProgressionData ledger = view.ledger();
        buffer.writeInt(ledger.schemaVersion());
        buffer.writeLong(ledger.lifetimeXp());
        buffer.writeInt(ledger.spentLevelPoints());
        buffer.writeLong(ledger.revision());
        // Exactly 62 ranks are written in catalog order, so the view's rank list must hold at
        // least that many values.
        for (int index = 0; index < SkillTreeCatalog.NODE_COUNT; index++) {
            buffer.writeInt(view.ranks().values().get(index));
        }
        // The local purchase mask is sent so that the reader can confirm both sides agree on
        // purchase capabilities.
        buffer.writeLong(SkillTreeActivation.purchaseMask());
        // Undo is never enabled.
        buffer.writeByte(0);
    }

    static CharacterTreeView read(RegistryFriendlyByteBuf buffer) {
        // The schema byte is read unsigned and must equal VIEW_SCHEMA; otherwise nothing further
        // is parsed.
        if (buffer.readUnsignedByte() != CharacterTreeView.VIEW_SCHEMA) {
            throw new IllegalArgumentException("Unsupported tree-view schema");
        }
        int catalogVersion = buffer.readInt();
        if (catalogVersion != SkillTreeCatalog.VERSION) {
            throw new IllegalArgumentException("Unsupported tree-view catalog");
        }
        CharacterProgressionData ledger = new CharacterProgressionData(
                buffer.readInt(), buffer.readLong(), buffer.readInt(), buffer.readLong());
        List<Integer> ranks = new ArrayList<>(SkillTreeCatalog.NODE_COUNT);
        for (int index = 0; index < SkillTreeCatalog.NODE_COUNT; index++) {
            int rank = buffer.readInt();
            // Each rank is validated against the catalog node at the same index before it is
            // accepted.
            SkillTreeCatalog.at(index).requireValidRank(rank);
            ranks.add(rank);
        }
        // A peer whose purchase mask differs from this side's integrated catalog is rejected
        // instead of being shown mismatched gates.
        if (buffer.readLong() != SkillTreeActivation.purchaseMask()) {
            throw new IllegalArgumentException("Tree capabilities differ from the integrated catalog");
        }
        if (buffer.readUnsignedByte() != 0) {
            throw new IllegalArgumentException("Tree undo is not enabled");
        }
        return new CharacterTreeView(catalogVersion, ledger, new SkillTreeRanks(ranks));
    }
}
