/*
 * Registers a single creative tab in the b7_skills namespace, whose icon and only entry are the
 * handbook item from ModItems.
 */
package de.ixvenia.pathweaver.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> REGISTRY =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "b7_skills");

    /**
     * The icon is wrapped in a supplier so the handbook registry object is read only when the icon
     * is needed, after item registration has finished.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> SURVIVOR_SKILLS =
            REGISTRY.register("survivor_skills", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.b7_skills"))
                    .icon(() -> new ItemStack(ModItems.SURVIVOR_SKILLS_HANDBOOK.get()))
                    .displayItems((parameters, output) -> {
                        // Only the handbook is listed in the tab.
                        output.accept(ModItems.SURVIVOR_SKILLS_HANDBOOK.get());
                    })
                    .build());

    private ModCreativeTabs() {}
}
