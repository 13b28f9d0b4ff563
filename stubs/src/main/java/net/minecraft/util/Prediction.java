// Stand-in for Minecraft's Prediction: whether an inventory change is also predicted on the client.
package net.minecraft.util;

public enum Prediction {
    SERVER_ONLY,
    CLIENT_AND_SERVER
}
