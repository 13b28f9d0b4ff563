/*
 * Holds the server's jump multiplier cap, clamped to 0..1 and volatile for reads on any thread.
 */
package de.ixvenia.pathweaver.client;

public final class ClientServerSettings {

  private static volatile double jumpMultiplierCap = 0.35;

  private ClientServerSettings() {}

  public static double jumpMultiplierCap() {
    return jumpMultiplierCap;
  }

  public static void update(double cap) {
    jumpMultiplierCap = Math.clamp(cap, 0.0, 1.0);
  }
}
