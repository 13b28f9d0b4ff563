// Stand-in for Minecraft's AttributeInstance: base value plus transient and permanent modifiers.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Consumer<AttributeInstance> onDirty;
    private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Map<Identifier, AttributeModifier> permanent = new LinkedHashMap<>();
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double value) {
        if (value != baseValue) {
            baseValue = value;
            onDirty.accept(this);
        }
    }

    public AttributeModifier getModifier(Identifier id) {
        return modifiers.get(id);
    }

    public Set<AttributeModifier> getPermanentModifiers() {
        return new HashSet<>(permanent.values());
    }

    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.id(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        onDirty.accept(this);
    }

    public void addOrUpdateTransientModifier(AttributeModifier modifier) {
        AttributeModifier old = modifiers.put(modifier.id(), modifier);
        if (old != null) {
            // Replacing a modifier also drops it from the saved set in this stub, while
            // Minecraft's addOrUpdateTransientModifier leaves its permanent modifiers untouched.
            permanent.remove(modifier.id());
        }
        onDirty.accept(this);
    }

    public void addPermanentModifier(AttributeModifier modifier) {
        addTransientModifier(modifier);
        permanent.put(modifier.id(), modifier);
    }

    public boolean removeModifier(Identifier id) {
        AttributeModifier removed = modifiers.remove(id);
        permanent.remove(id);
        if (removed != null) {
            onDirty.accept(this);
        }
        return removed != null;
    }

    public double getValue() {
        double base = baseValue;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_VALUE) {
                base += m.amount();
            }
        }
        double value = base;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) {
                value += base * m.amount();
            }
        }
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
                value *= 1.0D + m.amount();
            }
        }
        return attribute.value().sanitizeValue(value);
    }

    /** Host use: the modifiers that are saved with the entity. */
    public Collection<AttributeModifier> savedModifiers() {
        return permanent.values();
    }

    /** Host use: copies base value and permanent modifiers from another instance. */
    public void replaceFrom(AttributeInstance other) {
        baseValue = other.baseValue;
        // Only the other instance's permanent modifiers are copied here, while Minecraft's
        // replaceFrom copies its transient modifiers as well.
        modifiers.clear();
        permanent.clear();
        for (AttributeModifier m : other.permanent.values()) {
            modifiers.put(m.id(), m);
            permanent.put(m.id(), m);
        }
        onDirty.accept(this);
    }
}
