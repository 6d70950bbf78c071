// Stand-in for Minecraft's PathNavigation, written from this project's callers.
package net.minecraft.world.entity.ai.navigation;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Walks a mob in a straight line to its walk target; nothing blocks it. */
public class PathNavigation {
    /** The most a mob moves in one tick, in blocks. */
    private static final double MAX_STEP = 1.0;

    private final Mob mob;
    private Path path;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /** A straight path from the mob to the target block; nothing blocks, so it always ends there. */
    public Path createPath(BlockPos target, int accuracy) {
        // Accuracy is ignored; Minecraft may return null or a path that stops short.
        return new Path(target);
    }

    /** Drops the current path; the mob stands still until it is given a walk target again. */
    public void stop() {
        path = null;
    }

    /**
     * Moves the mob one step toward the center of its brain's walk target, climbing or descending
     * as it goes. Once it is within closeEnough + 0.5 blocks horizontally and level with the
     * target it has arrived, and the walk target is forgotten.
     */
    public void tick() {
        // Minecraft's navigation does not read the brain; a behavior turns a walk target into a
        // path.
        Optional<WalkTarget> memory = mob.getBrain().getMemory(MemoryModuleType.WALK_TARGET);
        if (memory.isEmpty()) {
            path = null;
            return;
        }
        WalkTarget walk = memory.get();
        if (path == null || !path.getTarget().equals(walk.target())) {
            path = createPath(walk.target(), walk.closeEnough());
        }
        BlockPos end = path.getEndNode();
        Vec3 at = mob.position();
        double dx = end.getX() + 0.5 - at.x();
        double dy = end.getY() - at.y();
        double dz = end.getZ() + 0.5 - at.z();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal <= walk.closeEnough() + 0.5 && Math.abs(dy) < 0.5) {
            mob.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            path = null;
            return;
        }
        double step = Math.max(0.0, Math.min(Math.min(MAX_STEP, walk.speed()), horizontal - walk.closeEnough()));
        double across = horizontal == 0.0 ? 0.0 : step / horizontal;
        double climb = Math.signum(dy) * Math.min(Math.abs(dy), MAX_STEP);
        mob.setPos(at.x() + dx * across, at.y() + climb, at.z() + dz * across);
    }
}
