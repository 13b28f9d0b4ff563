/*
 * Skips mixins from one mixin package when their target class cannot be found, and applies them
 * normally otherwise. onLoad reads plan.properties next to this class, using keys prefixed with
 * the package name, to pick an optional delegate plugin, the required flag and the pseudo-mixin
 * list. shouldApplyMixin asks the delegate first, then checks whether the target is present and
 * caches the answer in a map shared by all instances. Every other callback is handed straight to
 * the delegate when one loaded.
 */
package de.calsator.optional.b7_survival;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.MixinService;

public final class OptionalePlan implements IMixinConfigPlugin {

  /**
   * Presence cache keyed by target class name, shared across instances and threads; each name is
   * resolved once and never checked again.
   */
  private static final Map<String, Boolean> VORHANDEN = new ConcurrentHashMap<>();

  /**
   * Mixin class names whose targets are checked even while erforderlich is true; stays empty when
   * filtering is off.
   */
  private Set<String> pseudo = Collections.emptySet();

  /**
   * False only when the plan sets the package's erforderlich key to "false"; then every
   * non-vanilla target is checked.
   */
  private boolean erforderlich = true;

  private boolean an;

  /**
   * Delegate plugin named in the plan; null when none is configured or it failed to load.
   */
  private IMixinConfigPlugin bisher;

  private ILogger log;

  @Override
  public void onLoad(String mixinPackage) {
    IMixinService mixinService = MixinService.getService();
    log = mixinService.getLogger("b7_optional");
    // Strips one trailing dot so that keys read "a.b.bisher" rather than "a.b..bisher".
    String paket = mixinPackage.endsWith(".")
        ? mixinPackage.substring(0, mixinPackage.length() - 1) : mixinPackage;

    Properties plan = new Properties();
    // The relative name resolves inside this class's package; a missing file leaves the plan
    // empty, so every default applies.
    try (InputStream stream = OptionalePlan.class.getResourceAsStream("plan.properties")) {
      if (stream != null) {
        plan.load(stream);
      }
    } catch (Exception ex) {
      log.warn("B7 optionale Mixins: plan.properties nicht lesbar ({}) - alle Mixins wie bisher",
          ex);
    }

    String klassenname = plan.getProperty(paket + ".bisher", "").trim();
    if (!klassenname.isEmpty()) {
      try {
        // Needs a no-argument constructor; any failure, including a class that is not an
        // IMixinConfigPlugin, is logged and leaves no delegate.
        bisher = (IMixinConfigPlugin) mixinService.getClassProvider()
            .findClass(klassenname, true)
            .getDeclaredConstructor().newInstance();
      } catch (Throwable t) {
        log.error("Error loading companion plugin class [{}] for mixin package [{}]: {}",
            klassenname, paket, t);
        bisher = null;
      }

      if (bisher != null) {
        bisher.onLoad(mixinPackage);
      }
    }

    erforderlich = !"false".equalsIgnoreCase(
        plan.getProperty(paket + ".erforderlich", "true").trim());

    // Mit b7.optional.mixins=warnen werden alle Mixins angewendet
    an = !"warnen".equalsIgnoreCase(System.getProperty("b7.optional.mixins", ""));
    if (an) {
      Set<String> liste = new HashSet<>();

      for (String name : plan.getProperty(paket + ".pseudo", "").split(",")) {
        if (!name.trim().isEmpty()) {
          liste.add(name.trim());
        }
      }

      pseudo = liste;
    }
  }

  @Override
  public String getRefMapperConfig() {
    return bisher != null ? bisher.getRefMapperConfig() : null;
  }

  @Override
  public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
    if (bisher != null && !bisher.shouldApplyMixin(targetClassName, mixinClassName)) {
      return false;
    }

    // && binds tighter than ||, so the mixin is applied unchecked when filtering is off, when the
    // package is required and this mixin is not listed as pseudo, or when the target is a vanilla
    // class.
    if (!an || erforderlich && !pseudo.contains(mixinClassName)
        || targetClassName.startsWith("net.minecraft.")
        || targetClassName.startsWith("com.mojang.")) {
      return true;
    }

    // The cached Boolean is unboxed here; vorhanden never yields null.
    if (VORHANDEN.computeIfAbsent(targetClassName, OptionalePlan::vorhanden)) {
      return true;
    }

    log.debug("B7 optionale Mixins: {} entfaellt, Ziel {} ist nicht geladen (zugehoerige Mod fehlt)",
        mixinClassName, targetClassName);
    return false;
  }

  private static boolean vorhanden(String targetClassName) {
    // E.g. "com.example.Foo" becomes "com/example/Foo" and is looked up as
    // "com/example/Foo.class".
    String resource = targetClassName.replace('.', '/');

    try {
      ClassLoader loader = OptionalePlan.class.getClassLoader();
      if (loader != null && loader.getResource(resource + ".class") != null) {
        return true;
      }
    } catch (Throwable t) {
      // Weiter mit dem Bytecode-Provider
    }

    try {
      MixinService.getService().getBytecodeProvider().getClassNode(resource);
      return true;
    } catch (ClassNotFoundException missing) {
      // Only ClassNotFoundException counts as absent; any other failure counts as present, so the
      // mixin is still applied.
      return false;
    } catch (Throwable t) {
      return true;
    }
  }

  @Override
  public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    if (bisher != null) {
      bisher.acceptTargets(myTargets, otherTargets);
    }
  }

  @Override
  public List<String> getMixins() {
    return bisher != null ? bisher.getMixins() : null;
  }

  @Override
  public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName,
      IMixinInfo mixinInfo) {
    if (bisher != null) {
      bisher.preApply(targetClassName, targetClass, mixinClassName, mixinInfo);
    }
  }

  @Override
  public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName,
      IMixinInfo mixinInfo) {
    if (bisher != null) {
      bisher.postApply(targetClassName, targetClass, mixinClassName, mixinInfo);
    }
  }
}
