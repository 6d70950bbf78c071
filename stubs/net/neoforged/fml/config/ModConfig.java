// Stand-in for NeoForge's ModConfig, written from this project's callers.
package net.neoforged.fml.config;

public final class ModConfig {
    private ModConfig() {}

    /** COMMON configs are read from config/<modid>-common.toml under the game directory. */
    public enum Type {
        COMMON;

        public String fileName(String modId) {
            return modId + "-" + name().toLowerCase(java.util.Locale.ROOT) + ".toml";
        }
    }
}
