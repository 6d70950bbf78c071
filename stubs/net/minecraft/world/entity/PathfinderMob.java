// Stand-in for Minecraft's PathfinderMob, written from this project's callers.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A mob that finds its way on foot. */
public class PathfinderMob extends Mob {
    public PathfinderMob(Level level) {
        super(level);
    }
}
