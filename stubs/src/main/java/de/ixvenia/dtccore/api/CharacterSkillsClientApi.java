// Stand-in for the sibling mod b7_core's CharacterSkillsClientApi: one client slot for "open the skills screen".
package de.ixvenia.dtccore.api;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.client.gui.screens.Screen;

public final class CharacterSkillsClientApi {
    private static BooleanSupplier opener;
    private static Predicate<Screen> skillsScreen;

    private CharacterSkillsClientApi() {
    }

    /** Takes the single slot; false when another mod registered first. */
    public static synchronized boolean register(BooleanSupplier open, Predicate<Screen> isSkillsScreen) {
        Objects.requireNonNull(open, "open");
        Objects.requireNonNull(isSkillsScreen, "isSkillsScreen");
        if (opener != null) {
            return false;
        }
        opener = open;
        skillsScreen = isSkillsScreen;
        return true;
    }

    /** What another client mod calls: runs the registered opener; false without one or when it refuses. */
    public static boolean open() {
        BooleanSupplier current;
        synchronized (CharacterSkillsClientApi.class) {
            current = opener;
        }
        return current != null && current.getAsBoolean();
    }

    /** Whether screen is the registered mod's skills screen. */
    public static boolean isSkillsScreen(Screen screen) {
        Predicate<Screen> current;
        synchronized (CharacterSkillsClientApi.class) {
            current = skillsScreen;
        }
        return screen != null && current != null && current.test(screen);
    }
}
