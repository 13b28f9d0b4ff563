// Stand-in for Minecraft's ServerPlayer: a player on the server with a connection, game mode, menus, death and attachment sync.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.stats.Stats;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import standin.host.Network;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private final String name;
    private final List<Component> systemMessages = new ArrayList<>();
    private int containerCounter;
    private boolean disconnected;
    private List<ItemStack> lastSentContents;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID id, String name) {
        super(level, id, name);
        this.server = server;
        this.name = name;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public NameAndId nameAndId() {
        return new NameAndId(getUUID(), name);
    }

    @Override
    protected GameType gameMode() {
        return gameMode.getGameModeForPlayer();
    }

    public boolean setGameMode(GameType type) {
        if (gameMode.getGameModeForPlayer() == type) {
            return false;
        }
        // Only the abilities change here. The real method also sends the new game mode to the
        // client.
        gameMode.setGameModeForPlayer(type);
        getAbilities().instabuild = type == GameType.CREATIVE;
        getAbilities().mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        getAbilities().invulnerable = getAbilities().mayfly;
        getAbilities().flying = type == GameType.SPECTATOR || getAbilities().flying && type == GameType.CREATIVE;
        return true;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    /** Host use: marks the connection as gone (logout). */
    public void disconnect() {
        disconnected = true;
    }

    // ----- chat -----

    @Override
    public void sendSystemMessage(Component message) {
        // Messages are kept for systemMessages() instead of being sent over the connection as the
        // real player does.
        systemMessages.add(message);
    }

    /** Host use: every system message this player was sent, oldest first. */
    public List<Component> systemMessages() {
        return List.copyOf(systemMessages);
    }

    // ----- menus -----

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        // When the provider gives no menu, nothing else happens here. The real player also shows a
        // spectator a message saying the container cannot be opened.
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        lastSentContents = null;
        if (connection != null) {
            connection.sendOpenScreen(menu.getType(), menu.containerId, provider.getDisplayName());
        }
        broadcastContainerChanges();
        return OptionalInt.of(menu.containerId);
    }

    @Override
    public void tick() {
        super.tick();
        broadcastContainerChanges();
    }

    /** Sends the open menu's contents to the client when they differ from what it was last sent. */
    private void broadcastContainerChanges() {
        if (containerMenu == inventoryMenu || connection == null) {
            return;
        }
        List<ItemStack> now = new ArrayList<>();
        for (Slot slot : containerMenu.slots) {
            now.add(slot.getItem());
        }
        now.add(containerMenu.getCarried());
        if (lastSentContents != null && lastSentContents.size() == now.size()) {
            boolean same = true;
            for (int i = 0; i < now.size() && same; i++) {
                same = ItemStack.matches(now.get(i), lastSentContents.get(i));
            }
            if (same) {
                return;
            }
        }
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack stack : now) {
            copies.add(stack.copy());
        }
        lastSentContents = copies;
        connection.sendContainerContents(containerMenu);
    }

    @Override
    public void closeContainer() {
        AbstractContainerMenu open = containerMenu;
        if (open == inventoryMenu) {
            return;
        }
        containerMenu = inventoryMenu;
        open.removed(this);
        if (connection != null) {
            connection.sendCloseScreen();
        }
    }

    // ----- death and respawn -----

    @Override
    public void die(DamageSource source) {
        if (isRemoved() || dead) {
            return;
        }
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            if (getHealth() <= 0.0F) {
                setHealth(0.1F);
            }
            return;
        }
        // Unlike a real death, nothing is dropped and no death message is sent. Only the dead
        // flag, the health, the death stat and the open menu change.
        dead = true;
        setHealth(0.0F);
        this.awardStat(Stats.DEATHS);
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
    }

    /**
     * Copies what survives from the old player object: attachments marked copyOnDeath after a death,
     * everything (inventory, experience, attributes) when the old player is still alive.
     */
    public void restoreFrom(ServerPlayer old, boolean alive) {
        // After a death, no inventory or experience is copied here. The real player keeps both
        // when the keep-inventory game rule is on or the old player was a spectator.
        if (alive) {
            getInventory().replaceWith(old.getInventory());
            experienceLevel = old.experienceLevel;
            totalExperience = old.totalExperience;
            experienceProgress = old.experienceProgress;
            for (var attribute : Attributes.all()) {
                AttributeInstance mine = getAttribute(attribute);
                AttributeInstance theirs = old.getAttribute(attribute);
                if (mine != null && theirs != null) {
                    mine.replaceFrom(theirs);
                }
            }
            setHealth(old.getHealth());
            foodData = old.getFoodData();
        }
        copyAttachmentsOnDeath(old);
        setGameMode(old.gameMode.getGameModeForPlayer());
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(this, old, !alive));
    }

    /** Changes level, posting PlayerChangedDimensionEvent. */
    public void teleportTo(ServerLevel target, double x, double y, double z) {
        ServerLevel from = level();
        setPos(x, y, z);
        if (from != target) {
            from.entityRemoved(this);
            target.addFreshEntity(this);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), target.dimension()));
        }
    }

    // ----- attachments -----

    @Override
    protected void onAttachmentChanged(AttachmentType<?> type) {
        super.onAttachmentChanged(type);
        if (connection != null && type.syncCodec() != null && type.syncsTo(this, this)) {
            Network.syncAttachment(this, type);
        }
    }

    /** Host use: sends every synced attachment to this player's client. */
    public void syncAllAttachments() {
        for (AttachmentType<?> type : attachmentTypes()) {
            onAttachmentChanged(type);
        }
    }
}
