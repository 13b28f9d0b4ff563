// Host plumbing (the mod launcher's mixin part): a java agent that starts Mixin and MixinExtras and weaves every loaded class.
package standin.host;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Starts Mixin and MixinExtras from a java agent's premain and registers the mixin configs of
 * every mods file on the system class path. It then pushes the environment through its INIT and
 * DEFAULT phases by reflection and installs a class-file transformer that weaves classes as the
 * JVM loads them. Weaving errors are collected rather than thrown, and check() later reports them,
 * or that the agent never ran.
 */
public final class MixinAgent {
    private static final String[] SKIPPED = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "com.llamalad7.mixinextras.",
        "org.objectweb.asm.", "com.google.", "org.slf4j.", "org.apache.logging.", "io.netty.", "org.lwjgl.",
        "com.electronwill.nightconfig.", "net.neoforged.bus.", "net.jodah.", "org.junit.", "org.opentest4j.",
        "org.apiguardian.", "org.apache.maven.", "standin.host.MixinAgent", "standin.host.StandinMixin",
    };
    static final Set<String> SEEN = ConcurrentHashMap.newKeySet();
    private static final List<String> CONFIGS = new ArrayList<>();
    private static final List<Throwable> FAILURES = new ArrayList<>();
    private static volatile boolean active;

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) {
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
        System.setProperty("mixin.service", StandinMixinService.class.getName());
        System.setProperty("mixin.bootstrapService", StandinMixinBootstrap.class.getName());
        MixinBootstrap.init();
        // One process is both the integrated server and the client, as on a game client.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        MixinExtrasBootstrap.init();
        for (ModsFile file : ModsFile.all(ClassLoader.getSystemClassLoader())) {
            for (String config : file.mixinConfigs()) {
                Mixins.addConfiguration(config);
                CONFIGS.add(config);
            }
        }
        gotoPhase(MixinEnvironment.Phase.INIT);
        gotoPhase(MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new Weaver(StandinMixinService.transformer()));
        active = true;
    }

    /** The mixin configs that were added at start. */
    public static List<String> configs() {
        return List.copyOf(CONFIGS);
    }

    /** Throws if the agent is missing or a class could not be woven (the JVM would load it unwoven). */
    public static void check() {
        if (!active) {
            throw new IllegalStateException("Mixins are not applied: start the JVM with -javaagent:<standin-host jar>");
        }
        synchronized (FAILURES) {
            if (!FAILURES.isEmpty()) {
                IllegalStateException e = new IllegalStateException("Mixin application failed");
                FAILURES.forEach(e::addSuppressed);
                throw e;
            }
        }
    }

    private static void gotoPhase(MixinEnvironment.Phase phase) {
        try {
            Method method = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            method.setAccessible(true);
            method.invoke(null, phase);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot move Mixin to phase " + phase, e);
        }
    }

    private record Weaver(IMixinTransformer transformer) implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined,
                ProtectionDomain domain, byte[] bytes) {
            if (loader == null || internalName == null || redefined != null) return null;
            String name = internalName.replace('/', '.');
            for (String prefix : SKIPPED) {
                if (name.startsWith(prefix)) return null;
            }
            SEEN.add(name);
            try {
                byte[] woven = transformer.transformClassBytes(name, name, bytes);
                return woven == bytes ? null : woven;
            } catch (Throwable t) {
                System.err.println("[MixinAgent] could not weave " + name + ": " + t);
                t.printStackTrace();
                synchronized (FAILURES) {
                    FAILURES.add(t);
                }
                // As in the game, a class whose mixins fail must not run unwoven: empty bytes make its load fail.
                return new byte[0];
            }
        }
    }
}
