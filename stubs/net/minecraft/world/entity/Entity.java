// Stand-in for Minecraft's Entity, written from this project's callers.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Something in a level with a position. Add it with level.addFreshEntity to have it ticked. */
public class Entity {
    private final Level level;
    private Vec3 position = new Vec3(0, 0, 0);
    private Entity vehicle;

    public Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x(), position.y(), position.z());
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    /** Rides the vehicle; a riding entity is a passenger. */
    public boolean startRiding(Entity vehicle) {
        // Always accepts the ride here; Minecraft refuses some rides and returns false.
        this.vehicle = vehicle;
        return true;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    /** Called once per level tick. */
    public void tick() {}

    /** Writes the entity's data into the tag and returns it. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        addAdditionalSaveData(tag);
        return tag;
    }

    /** Reads the entity's data back from the tag. */
    public void load(CompoundTag tag) {
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {}

    protected void readAdditionalSaveData(CompoundTag tag) {}
}
