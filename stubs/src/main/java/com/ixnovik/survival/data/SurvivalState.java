// Stand-in for the sibling mod b7_survival's SurvivalState: the player's survival values (hydration, fullness, stamina, ...).
package com.ixnovik.survival.data;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;

public record SurvivalState(
        int schemaVersion,
        float hydration, float maxHydration,
        float bodyTemperature, float environmentTemperature,
        float exertion,
        float stamina, float maxStamina,
        float fullness, float maxFullness,
        float healReserve, float healPerSecond,
        float wetness, float smell,
        int staminaLockTicks,
        List<String> ailments,
        float injury) {
    public static final int SCHEMA_VERSION = 1;
    public static final SurvivalState DEFAULT = new SurvivalState(SCHEMA_VERSION,
            100f, 100f, 37f, 20f, 0f, 100f, 100f, 100f, 100f, 0f, 0f, 0f, 0f, 0, List.of(), 0f);

    public SurvivalState {
        ailments = List.copyOf(ailments);
    }

    public static final IAttachmentSerializer<SurvivalState> SERIALIZER = new IAttachmentSerializer<>() {
        @Override
        public SurvivalState read(IAttachmentHolder holder, ValueInput in) {
            SurvivalState d = DEFAULT;
            String ailments = in.getStringOr("ailments", "");
            return new SurvivalState(in.getIntOr("schema_version", SCHEMA_VERSION),
                    in.getFloatOr("hydration", d.hydration), in.getFloatOr("max_hydration", d.maxHydration),
                    in.getFloatOr("body_temperature", d.bodyTemperature),
                    in.getFloatOr("environment_temperature", d.environmentTemperature),
                    in.getFloatOr("exertion", d.exertion),
                    in.getFloatOr("stamina", d.stamina), in.getFloatOr("max_stamina", d.maxStamina),
                    in.getFloatOr("fullness", d.fullness), in.getFloatOr("max_fullness", d.maxFullness),
                    in.getFloatOr("heal_reserve", d.healReserve), in.getFloatOr("heal_per_second", d.healPerSecond),
                    in.getFloatOr("wetness", d.wetness), in.getFloatOr("smell", d.smell),
                    in.getIntOr("stamina_lock_ticks", d.staminaLockTicks),
                    ailments.isEmpty() ? List.of() : Arrays.asList(ailments.split("\n")),
                    in.getFloatOr("injury", d.injury));
        }

        @Override
        public boolean write(SurvivalState s, ValueOutput out) {
            out.putInt("schema_version", s.schemaVersion);
            out.putFloat("hydration", s.hydration);
            out.putFloat("max_hydration", s.maxHydration);
            out.putFloat("body_temperature", s.bodyTemperature);
            out.putFloat("environment_temperature", s.environmentTemperature);
            out.putFloat("exertion", s.exertion);
            out.putFloat("stamina", s.stamina);
            out.putFloat("max_stamina", s.maxStamina);
            out.putFloat("fullness", s.fullness);
            out.putFloat("max_fullness", s.maxFullness);
            out.putFloat("heal_reserve", s.healReserve);
            out.putFloat("heal_per_second", s.healPerSecond);
            out.putFloat("wetness", s.wetness);
            out.putFloat("smell", s.smell);
            out.putInt("stamina_lock_ticks", s.staminaLockTicks);
            out.putString("ailments", String.join("\n", s.ailments));
            out.putFloat("injury", s.injury);
            return true;
        }
    };
}
