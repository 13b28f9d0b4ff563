// Stand-in for Minecraft's client: the singleton holding the local player, level, connection and screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public HitResult hitResult;
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final Options options = new Options();
    private final Window window = new Window(1920, 1080);
    private final Thread thread = Thread.currentThread();
    private ClientPacketListener connection;

    private Minecraft() {}

    public static Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    public Window getWindow() {
        return window;
    }

    public boolean isEnforceUnicode() {
        return false;
    }

    public boolean isWindowActive() {
        return true;
    }

    /** Shows a screen (null closes it): the old one is told it was removed, the new one is laid out. */
    public void setScreen(Screen screen) {
        Screen old = gui.screen();
        if (old != null && old != screen) {
            old.removed();
        }
        gui.setScreenField(screen);
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public void setScreenAndShow(Screen screen) {
        setScreen(screen);
    }

    /** One client tick: ClientTickEvent.Pre, the screen's tick, ClientTickEvent.Post. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        Screen screen = gui.screen();
        if (screen != null) {
            screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Host hook: joins a world as the given player through the given connection. */
    public void joinWorld(LocalPlayer player, ClientLevel level, ClientPacketListener connection) {
        this.player = player;
        this.level = level;
        this.connection = connection;
    }

    /** Host hook: leaves the world; the screen closes and player, level and connection are cleared. */
    public void disconnect() {
        setScreen(null);
        if (connection != null) {
            connection.close();
        }
        player = null;
        level = null;
        hitResult = null;
        connection = null;
    }
}
