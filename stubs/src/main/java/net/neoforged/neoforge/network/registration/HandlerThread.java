// Stand-in for NeoForge's HandlerThread: where payload handlers run (always the one game thread here).
package net.neoforged.neoforge.network.registration;

public enum HandlerThread { MAIN, NETWORK }
