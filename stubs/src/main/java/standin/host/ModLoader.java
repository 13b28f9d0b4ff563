// Host plumbing (FML's mod loading): constructs the mods of the mods files, registers their subscribers, fires registration events, loads configs.
package standin.host;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModLoader {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    /** One @Mod or @EventBusSubscriber class found in a mod file, with its mod id and the dists it runs on. */
    private record Annotated(String className, String modId, Set<Dist> dists) {
    }

    /** A mod of a mods file with its annotated classes. */
    private record ModEntry(String modId, List<String> loadAfter, List<Annotated> modClasses,
            List<Annotated> subscribers) {
    }

    private static final Map<String, ModContainer> MODS = new LinkedHashMap<>();
    private static final List<ModEntry> ENTRIES = new ArrayList<>();
    private static Dist loaded;
    private static Throwable failed;

    private ModLoader() {
    }

    /**
     * Loads every mod on the class path for the given dist. A second call is a no-op, except that a
     * CLIENT call after a DEDICATED_SERVER load adds the client-only parts (as a client joining the JVM).
     */
    public static synchronized void load(Dist dist, Path gameDir) {
        if (loaded == dist || loaded == Dist.CLIENT) return;
        if (failed != null) throw new IllegalStateException("An earlier mod load failed", failed);
        try {
            loadParts(dist, gameDir);
        } catch (RuntimeException | Error e) {
            failed = e;
            throw e;
        }
        loaded = dist;
    }

    private static void loadParts(Dist dist, Path gameDir) {
        boolean clientOnly = loaded == Dist.DEDICATED_SERVER;
        if (!clientOnly) ENTRIES.addAll(order(scan()));
        for (ModEntry entry : ENTRIES) {
            ModContainer container = MODS.computeIfAbsent(entry.modId(), id -> new ModContainer(id,
                    BusBuilder.builder().markerType(IModBusEvent.class).build()));
            // Common classes first, then the client-only ones.
            for (boolean common : new boolean[] {true, false}) {
                for (Annotated modClass : entry.modClasses()) {
                    boolean isCommon = modClass.dists().contains(Dist.DEDICATED_SERVER);
                    if (isCommon == common && modClass.dists().contains(dist) && (!clientOnly || !isCommon)) {
                        construct(modClass.className(), container);
                    }
                }
            }
            for (Annotated subscriber : entry.subscribers()) {
                boolean isCommon = subscriber.dists().contains(Dist.DEDICATED_SERVER);
                if (subscriber.dists().contains(dist) && (!clientOnly || !isCommon)) {
                    subscribe(subscriber.className(), container);
                }
            }
        }
        if (!clientOnly) {
            for (Registry<?> registry : BuiltInRegistries.all()) {
                postModBus(new RegisterEvent(registry));
            }
            postModBus(new RegisterPayloadHandlersEvent());
        }
        if (dist == Dist.CLIENT) {
            postModBus(new RegisterKeyMappingsEvent());
            postModBus(new RegisterMenuScreensEvent());
            postModBus(new RegisterClientPayloadHandlersEvent());
        }
        if (!clientOnly) {
            Path configDir = gameDir.resolve("config");
            for (ModContainer container : MODS.values()) {
                for (ModConfig config : container.getConfigs()) {
                    config.load(configDir);
                }
            }
        }
    }

    /** Posts the event on every loaded mod's bus, in load order. */
    public static <T extends Event> T postModBus(T event) {
        for (ModContainer container : List.copyOf(MODS.values())) {
            container.getEventBus().post(event);
        }
        return event;
    }

    /** The loaded mod with this id, or null. */
    public static ModContainer container(String modId) {
        return MODS.get(modId);
    }

    public static Collection<ModContainer> mods() {
        return List.copyOf(MODS.values());
    }

    private static List<ModEntry> scan() {
        Map<String, ModEntry> entries = new LinkedHashMap<>();
        for (ModsFile file : ModsFile.all(loader())) {
            if (file.modIds().stream().anyMatch(entries::containsKey)) continue; // the same file twice
            Map<String, ModEntry> ofFile = new LinkedHashMap<>();
            for (String modId : file.modIds()) {
                ofFile.put(modId, new ModEntry(modId, file.loadAfter().getOrDefault(modId, List.of()),
                        new ArrayList<>(), new ArrayList<>()));
            }
            String defaultModId = file.modIds().isEmpty() ? "" : file.modIds().getFirst();
            file.forEachClass((name, bytes) -> {
                for (Map.Entry<String, Annotated> found : annotations(name, bytes).entrySet()) {
                    Annotated annotated = found.getValue();
                    String modId = annotated.modId().isEmpty() ? defaultModId : annotated.modId();
                    ModEntry entry = ofFile.get(modId);
                    if (entry == null) continue; // a subscriber of a mod that is not in this file
                    (found.getKey().equals(MOD) ? entry.modClasses() : entry.subscribers()).add(annotated);
                }
            });
            entries.putAll(ofFile);
        }
        return new ArrayList<>(entries.values());
    }

    /** Mods that others load after come first; otherwise class-path order. */
    private static List<ModEntry> order(List<ModEntry> entries) {
        List<ModEntry> ordered = new ArrayList<>();
        List<ModEntry> pending = new ArrayList<>(entries);
        while (!pending.isEmpty()) {
            // Only AFTER orderings are weighed here, and on a cycle the first pending mod is taken
            // and loading goes on; FML also honours BEFORE orderings and stops with an error on a
            // cycle.
            ModEntry next = pending.stream()
                    .filter(e -> e.loadAfter().stream().noneMatch(id -> pending.stream().anyMatch(p -> p.modId().equals(id))))
                    .findFirst().orElse(pending.getFirst()); // a cycle: keep class-path order
            pending.remove(next);
            ordered.add(next);
        }
        return ordered;
    }

    private static Map<String, Annotated> annotations(String className, byte[] bytes) {
        Map<String, Annotated> found = new LinkedHashMap<>();
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!descriptor.equals(MOD) && !descriptor.equals(SUBSCRIBER)) return null;
                String idKey = descriptor.equals(MOD) ? "value" : "modid";
                String distKey = descriptor.equals(MOD) ? "dist" : "value";
                String[] modId = {""};
                Set<Dist> dists = EnumSet.noneOf(Dist.class);
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        if (name.equals(idKey)) modId[0] = (String) value;
                    }

                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        if (!name.equals(distKey)) return null;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String ignored, String enumDescriptor, String value) {
                                dists.add(Dist.valueOf(value));
                            }
                        };
                    }

                    @Override
                    public void visitEnd() {
                        found.put(descriptor, new Annotated(className, modId[0],
                                dists.isEmpty() ? EnumSet.allOf(Dist.class) : dists));
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return found;
    }

    private static void construct(String className, ModContainer container) {
        Class<?> type = load(className);
        IEventBus bus = container.getEventBus();
        Object[][] forms = {{bus, container}, {bus}, {container}, {}};
        Class<?>[][] params = {{IEventBus.class, ModContainer.class}, {IEventBus.class}, {ModContainer.class}, {}};
        for (int i = 0; i < forms.length; i++) {
            Constructor<?> constructor;
            try {
                constructor = type.getDeclaredConstructor(params[i]);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                constructor.setAccessible(true);
                constructor.newInstance(forms[i]);
                return;
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Mod " + container.getModId() + ": constructing " + className
                        + " failed", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mod " + container.getModId() + ": cannot construct " + className, e);
            }
        }
        throw new IllegalStateException("Mod class " + className + " has no constructor the loader can call");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void subscribe(String className, ModContainer container) {
        Class<?> type = load(className);
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            if (annotation == null) continue;
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalStateException("@EventBusSubscriber " + className + ": " + method.getName()
                        + " must be static with one Event parameter");
            }
            Class<? extends Event> eventType = (Class<? extends Event>) method.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType) ? container.getEventBus() : NeoForge.EVENT_BUS;
            MethodHandle handle;
            try {
                method.setAccessible(true);
                handle = MethodHandles.lookup().unreflect(method);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            Consumer<Event> listener = event -> {
                try {
                    handle.invoke(event);
                } catch (RuntimeException | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new IllegalStateException(t);
                }
            };
            bus.addListener(annotation.priority(), annotation.receiveCanceled(), (Class) eventType, (Consumer) listener);
        }
    }

    private static Class<?> load(String className) {
        try {
            return Class.forName(className, true, loader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ClassLoader loader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : ModLoader.class.getClassLoader();
    }
}
