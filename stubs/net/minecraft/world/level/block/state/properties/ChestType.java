// Stand-in for Minecraft's ChestType, written from this project's callers.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;

/** Whether a chest stands alone or is one half of a double chest. */
public enum ChestType {
    SINGLE,
    LEFT,
    RIGHT;

    public ChestType getOpposite() {
        return this == LEFT ? RIGHT : this == RIGHT ? LEFT : SINGLE;
    }

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
