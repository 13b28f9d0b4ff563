// Stand-in for the sibling mod b7_survival's ModAttachments: the survival state and knowledge attachment types.
package com.ixnovik.survival.registry;

import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.knowledge.KnowledgeData;

import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ModAttachments {
    public static final DeferredRegister<AttachmentType<?>> REGISTRY =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "b7_survival");

    /** Kept through death, so a respawn can refill it. */
    public static final Supplier<AttachmentType<SurvivalState>> SURVIVAL_STATE = REGISTRY.register("survival_state",
            () -> AttachmentType.builder((Supplier<SurvivalState>) () -> SurvivalState.DEFAULT)
                    .serialize(SurvivalState.SERIALIZER)
                    .copyOnDeath()
                    .build());

    public static final Supplier<AttachmentType<KnowledgeData>> KNOWLEDGE = REGISTRY.register("knowledge",
            () -> AttachmentType.builder((Supplier<KnowledgeData>) () -> KnowledgeData.EMPTY)
                    .serialize(KnowledgeData.SERIALIZER)
                    .copyOnDeath()
                    .build());

    private ModAttachments() {}
}
