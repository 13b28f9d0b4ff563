// Host plumbing (no Minecraft counterpart): connects the in-process client to a server player and ticks it.
package standin.host;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class Client {
    private static boolean connected;

    private Client() {}

    /** Makes the client join as the given server player: a LocalPlayer with the same UUID in a new ClientLevel. */
    public static Minecraft connect(ServerPlayer player) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() != null) {
            minecraft.disconnect();
        }
        ClientLevel level = new ClientLevel();
        ClientPacketListener connection = new ClientPacketListener(minecraft, player.connection);
        LocalPlayer localPlayer = new LocalPlayer(level, player.getUUID(), player.getScoreboardName(), connection);
        localPlayer.setId(player.getId());
        level.addFreshEntity(localPlayer);
        minecraft.joinWorld(localPlayer, level, connection);
        connection.syncPlayerState();
        player.connection.attachClient(connection);
        connected = true;
        return minecraft;
    }

    /** One client tick (ClientTickEvent.Pre, screen tick, ClientTickEvent.Post); nothing before a connect. */
    public static void tick() {
        if (connected) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.getConnection() != null) {
                minecraft.getConnection().syncPlayerState();
            }
            minecraft.tick();
        }
    }

    /** Leaves the world on the client side. */
    public static void disconnect() {
        if (connected) {
            Minecraft.getInstance().disconnect();
            connected = false;
        }
    }

    /** What the shown screen draws in one frame (texts in drawing order); empty without a screen. */
    public static List<String> screenText() {
        Minecraft minecraft = Minecraft.getInstance();
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            return List.of();
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, -1, -1, 0.0F);
        return graphics.texts();
    }

    /** Queues one press of the keyboard key with this GLFW key code, as the player pressing the key. */
    public static void pressKey(int glfwKey) {
        KeyMapping.click(InputConstants.Type.KEYBOARD.getOrCreate(glfwKey));
    }

    /** The context given to client payload handlers: player() is the LocalPlayer, reply() goes to the server. */
    public record PayloadContext(ClientPacketListener connection, LocalPlayer localPlayer) implements IPayloadContext {
        @Override
        public Player player() {
            return localPlayer;
        }

        @Override
        public void reply(CustomPacketPayload payload) {
            connection.send(payload);
        }
    }
}
