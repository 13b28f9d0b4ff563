/*
 * Lowers the window's GUI scale while a screen is shown, so that a 612 by 360 GUI-pixel frame fits
 * the window. zurueck later resets the scale to the value computed from the options. Both methods
 * work out the normal scale the same way, and both leave the scale alone if a runtime exception
 * occurs, for example when no window exists yet.
 */
package de.ixvenia.pathweaver.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class B7Skala {
  /* Der Rahmen in GUI-Bildpunkten, der bei der gewaehlten Skala ins Fenster passen muss. */
  private static final int BREITE = 612;

  private static final int HOEHE = 360;

  private B7Skala() {}

  /* Die Skala, die Mojang aus der Skalaeinstellung und der Fenstergroesse ermittelt. */
  private static int normal(Minecraft minecraft, Window fenster) {
    return fenster.calculateScale(minecraft.options.guiScale().get(), minecraft.isEnforceUnicode());
  }

  /** Verkleinert die GUI-Skala, falls der Rahmen sonst nicht ins Fenster passt. */
  public static void anwenden(Screen tafel) {
    try {
      Minecraft minecraft = Minecraft.getInstance();
      Window fenster = minecraft.getWindow();
      // Groesste Skala, bei der BREITE x HOEHE noch ins Fenster passt
      int reinrahmen = Math.max(1, Math.min(fenster.getWidth() / BREITE, fenster.getHeight() / HOEHE));
      // This only ever lowers the scale: with a normal scale of 4 and room for 3 it switches to 3,
      // while a normal scale of 2 is left alone.
      if (reinrahmen >= normal(minecraft, fenster)) {
        // Die eingestellte Skala passt bereits
        return;
      }

      if (fenster.getGuiScale() != reinrahmen) {
        fenster.setGuiScale(reinrahmen);
      }

      // Die Tafel uebernimmt die neuen Abmessungen
      tafel.width = fenster.getGuiScaledWidth();
      tafel.height = fenster.getGuiScaledHeight();
    } catch (RuntimeException vorbereitungFehlt) {
      // Ohne Fenster bleibt die Skala unveraendert
    }
  }

  /** Stellt die eingestellte Skala wieder her. */
  public static void zurueck() {
    try {
      Minecraft minecraft = Minecraft.getInstance();
      Window fenster = minecraft.getWindow();

      int reinrahmen = normal(minecraft, fenster);
      if (fenster.getGuiScale() != reinrahmen) {
        fenster.setGuiScale(reinrahmen);
      }
    } catch (RuntimeException ohneVorbereitung) {
      // Ohne Fenster bleibt die Skala unveraendert
    }
  }
}
