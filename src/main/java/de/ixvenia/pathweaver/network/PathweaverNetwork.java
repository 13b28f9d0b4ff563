/*
 * Registers the mod's network payloads and handles client requests on the server. Those requests
 * open the progression menu, upgrade or undo skills, and buy tree nodes. Upgrade and undo reply
 * with a failure when no progression owner is available, and otherwise delegate to
 * ProgressionService. A tree purchase must pass a series of gates in order: player admission, a
 * per-player rate limit, then a matching open menu. Only then is it delegated to
 * CharacterProgressionOwner. Each rejection replies with a code and echoes the request's container
 * id, request id and node id.
 */
package de.ixvenia.pathweaver.network;

import de.ixvenia.pathweaver.config.ProgressionConfig;
import de.ixvenia.pathweaver.menu.ProgressionMenu;
import de.ixvenia.pathweaver.progression.CharacterProgressionOwner;
import de.ixvenia.pathweaver.progression.ProgressionService;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PathweaverNetwork {
    /**
     * The core payloads and the tree-purchase payloads are registered under separate version
     * strings, so either group can be versioned without touching the other.
     */
    private static final String NETWORK_VERSION = "5";
    private static final String TREE_PURCHASE_VERSION = "tree-purchase-2";
    /**
     * One gate is shared by all players. Its list is unsynchronized, but purchaseTree only reaches
     * acquire after confirming it runs on the server thread.
     */
    private static final TreePurchaseAdmission.RateGate TREE_PURCHASE_RATE =
            new TreePurchaseAdmission.RateGate();

    private PathweaverNetwork() {
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(NETWORK_VERSION);
        registrar.playToServer(
                OpenProgressionPayload.TYPE,
                OpenProgressionPayload.STREAM_CODEC,
                PathweaverNetwork::openMenu);
        registrar.playToServer(
                UpgradeSkillPayload.TYPE,
                UpgradeSkillPayload.STREAM_CODEC,
                PathweaverNetwork::upgradeSkill);
        registrar.playToServer(
                UndoUpgradePayload.TYPE,
                UndoUpgradePayload.STREAM_CODEC,
                PathweaverNetwork::undoUpgrade);
        registrar.playToClient(
                UpgradeResultPayload.TYPE,
                UpgradeResultPayload.STREAM_CODEC);
        registrar.playToClient(
                UndoResultPayload.TYPE,
                UndoResultPayload.STREAM_CODEC);
        registrar.playToClient(
                ServerSettingsPayload.TYPE,
                ServerSettingsPayload.STREAM_CODEC);

        // This group is forced to the main thread, which the purchase handler's thread check and
        // the rate gate depend on.
        PayloadRegistrar treePurchase = event.registrar(TREE_PURCHASE_VERSION)
                .executesOn(HandlerThread.MAIN);
        treePurchase.playToServer(
                PurchaseTreePayload.TYPE,
                PurchaseTreePayload.STREAM_CODEC,
                PathweaverNetwork::purchaseTree);
        treePurchase.playToClient(
                PurchaseTreeResultPayload.TYPE,
                PurchaseTreeResultPayload.STREAM_CODEC);
    }

    private static void openMenu(OpenProgressionPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            openFor(player);
        }
    }

    public static void openFor(ServerPlayer player) {
        // The existing progression is synced before the menu opens.
        CharacterProgressionOwner.syncExisting(player);
        // The settings packet is sent only when the client's connection has that channel, so a
        // client without it can still open the menu.
        if (NetworkRegistry.hasChannel(player.connection, ServerSettingsPayload.TYPE.id())) {
            PacketDistributor.sendToPlayer(player, new ServerSettingsPayload(
                            ProgressionConfig.JUMP_MULTIPLIER_CAP.getAsDouble()));
        }
        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, menuPlayer) -> new ProgressionMenu(containerId, inventory),
                Component.translatable("menu.b7_skills.title")));
    }

    private static void upgradeSkill(UpgradeSkillPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // The owner is only checked for presence here. A missing owner gets the code
        // "owner_unavailable", an empty id and zero numbers.
        var owner = CharacterProgressionOwner.view(player);
        if (owner.isEmpty()) {
            context.reply(new UpgradeResultPayload(false, "owner_unavailable", "", 0, 0));
            return;
        }
        context.reply(UpgradeResultPayload.from(ProgressionService.upgrade(
                player, payload.skillId(), payload.expectedRank(), payload.expectedRevision())));
    }

    private static void undoUpgrade(UndoUpgradePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        var owner = CharacterProgressionOwner.view(player);
        if (owner.isEmpty()) {
            context.reply(new UndoResultPayload(false, "owner_unavailable", "", 0, 0));
            return;
        }
        context.reply(UndoResultPayload.from(ProgressionService.undoLastUpgrade(
                player, payload.transactionId(), payload.expectedRevision())));
    }

    private static void purchaseTree(PurchaseTreePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        // A request with no server or off the server thread is dropped without any reply.
        if (server == null || !server.isSameThread()) {
            return;
        }
        // The first argument is true because the thread was just checked. A player counts only if
        // it is not removed and the player list maps its UUID to this very object, so a replaced
        // player object is rejected. Spectators are rejected too. Every failure yields
        // UNAVAILABLE.
        Optional<PurchaseTreeResultPayload.Code> admission = TreePurchaseAdmission.player(
                true,
                !player.isRemoved()
                        && server.getPlayerList().getPlayer(player.getUUID()) == player,
                player.isSpectator());
        if (admission.isPresent()) {
            context.reply(PurchaseTreeResultPayload.unavailable(payload, admission.orElseThrow()));
            return;
        }
        // The rate check comes after admission, so rejected players use no slot. It comes before
        // the menu check, so wrong-menu requests still count. For example, requests at 0 ms and
        // 100 ms give RATE_LIMITED for the second.
        if (!TREE_PURCHASE_RATE.acquire(player, System.nanoTime())) {
            context.reply(PurchaseTreeResultPayload.unavailable(
                    payload,
                    PurchaseTreeResultPayload.Code.RATE_LIMITED));
            return;
        }
        // The menu must be a ProgressionMenu whose containerId equals the payload's.
        if (!TreePurchaseAdmission.menu(
                player.containerMenu instanceof ProgressionMenu,
                player.containerMenu.containerId,
                payload.containerId())) {
            context.reply(PurchaseTreeResultPayload.unavailable(
                    payload,
                    PurchaseTreeResultPayload.Code.WRONG_MENU));
            return;
        }
        // The result code and the ledger revision from the policy result are mapped into the wire
        // payload.
        context.reply(PurchaseTreeResultPayload.from(
                payload,
                CharacterProgressionOwner.purchaseTree(player, payload.request())));
    }
}
