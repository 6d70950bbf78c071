package com.example.coppergolemsmartsorter;

import java.lang.reflect.Field;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Mod entrypoint for the Copper Golem Smart Sorter.
 *
 * <p>Registers the common config and hands the built values to {@link SorterConfig}.</p>
 */
@Mod(CopperGolemSmartSorter.MOD_ID)
public final class CopperGolemSmartSorter {
    /** Mod id. */
    public static final String MOD_ID = "coppergolemsmartsorter";

    /**
     * The two ranges are clamped by the spec, so values read later always lie within 1..256 and
     * 1..128.
     */
    public CopperGolemSmartSorter(ModContainer container) throws Exception {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.comment("Horizontal search distance in blocks.");
        ModConfigSpec.IntValue horizontal = builder.defineInRange("horizontalSearchRange",
                SorterConfig.DEFAULT_HORIZONTAL, SorterConfig.MIN_HORIZONTAL, SorterConfig.MAX_HORIZONTAL);
        builder.comment("Vertical search distance in blocks.");
        ModConfigSpec.IntValue vertical = builder.defineInRange("verticalSearchRange",
                SorterConfig.DEFAULT_VERTICAL, SorterConfig.MIN_VERTICAL, SorterConfig.MAX_VERTICAL);
        container.registerConfig(ModConfig.Type.COMMON, builder.build());

        // Write the built config values into SorterConfig's private static fields.
        // Fields are matched by name, so renaming a field in SorterConfig silently skips it and it
        // stays at its default.
        for (Field field : SorterConfig.class.getDeclaredFields()) {
            field.setAccessible(true);
            switch (field.getName()) {
                case "horizontalValue" -> field.set(null, horizontal);
                case "verticalValue" -> field.set(null, vertical);
                case "configGet" -> field.set(null, ModConfigSpec.ConfigValue.class.getMethod("get"));
                // This is set in the same pass as the values, so anything checking it can also
                // rely on the other fields being written.
                case "initialized" -> field.setBoolean(null, true);
                default -> {}
            }
        }
    }
}
