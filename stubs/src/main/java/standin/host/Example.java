// Host plumbing: the example run; a player joins the stand-in game with the mod and uses the handbook and the legacy codex.
package standin.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModContainer;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws IOException {
        Path gameDir = args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("b7_skills-example");
        try (Host host = Host.start(gameDir, true)) {
            System.out.println("Stand-in game started in " + gameDir.toAbsolutePath() + " with mods "
                    + ModLoader.mods().stream().map(ModContainer::getModId).collect(Collectors.joining(", "))
                    + "; mixin configs " + MixinAgent.configs());
            System.out.println("Mixins applied: Entity implements " + Arrays.stream(Entity.class.getInterfaces())
                    .map(Class::getName).collect(Collectors.joining(", ")));
            ServerPlayer player = host.join("Alex");
            System.out.println("Alex joined (" + player.getUUID() + "); server menu: " + menu(player)
                    + "; client screen: " + screen());

            use(host, player, "b7_skills:survivor_skills_handbook", InteractionHand.MAIN_HAND);
            use(host, player, "b7_skills:survivor_skills_handbook", InteractionHand.OFF_HAND);
            use(host, player, "pathweaver_progression:pathweaver_codex", InteractionHand.MAIN_HAND);

            // A harmless mistake: an item id that no mod registers; the hand stays empty and using it does nothing.
            player.closeContainer();
            host.server().tick();
            String unknown = "b7_skills:no_such_item";
            Item missing = BuiltInRegistries.ITEM.getValue(Identifier.parse(unknown));
            InteractionResult result = player.gameMode.useItem(player, player.level(), player.getMainHandItem(),
                    InteractionHand.MAIN_HAND);
            host.server().tick();
            System.out.println("Mistake: " + unknown + " is not in the item registry (lookup gives " + missing
                    + "); using the empty main hand instead gives " + result + "; server menu: " + menu(player)
                    + "; client screen: " + screen());
        }
        System.out.println("Stand-in game stopped.");
    }

    /** Closes any open menu, puts the item into the hand and uses it there as the server does on a right-click. */
    private static void use(Host host, ServerPlayer player, String itemId, InteractionHand hand) {
        player.closeContainer();
        host.server().tick();
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(itemId));
        if (item == null) throw new IllegalStateException(itemId + " is not registered");
        player.setItemInHand(hand, new ItemStack(item));
        InteractionResult result = player.gameMode.useItem(player, player.level(), player.getItemInHand(hand), hand);
        host.server().tick();
        System.out.println("Used " + itemId + " from the " + hand + ": " + result + "; server menu: " + menu(player)
                + "; client screen: " + screen());
        player.setItemInHand(hand, ItemStack.EMPTY);
    }

    /** The menu type id of the player's open container on the server, or "none" when only the inventory is open. */
    private static String menu(ServerPlayer player) {
        if (player.containerMenu == player.inventoryMenu) return "none";
        return String.valueOf(BuiltInRegistries.MENU.getKey(player.containerMenu.getType()));
    }

    private static String screen() {
        Screen screen = Minecraft.getInstance().gui.screen();
        return screen == null ? "none" : screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"";
    }
}
