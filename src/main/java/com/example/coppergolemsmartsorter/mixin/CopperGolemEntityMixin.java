package com.example.coppergolemsmartsorter.mixin;

import com.example.coppergolemsmartsorter.ModePersistenceBridge;
import com.example.coppergolemsmartsorter.SorterFixes;
import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Joins the golem's save, load and tick to the sorter: its mode is written with its data and
 * read back, and a golem pausing at an idle input is held in place before its navigation steps.
 */
@Mixin(value = CopperGolemEntity.class, remap = false)
public abstract class CopperGolemEntityMixin {
    /**
     * At TAIL, so the mode is written into the same tag after the golem's own data.
     */
    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void coppergolemsmartsorter$saveMode(CompoundTag tag, CallbackInfo ci) {
        ModePersistenceBridge.save(this, tag);
    }

    /**
     * At TAIL, after the golem's own data is read; data without the mode key leaves the current
     * mode as it was.
     */
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void coppergolemsmartsorter$loadMode(CompoundTag tag, CallbackInfo ci) {
        ModePersistenceBridge.load(this, tag);
    }

    /**
     * At HEAD, so the hold runs before anything else in the golem's tick.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void coppergolemsmartsorter$holdIdle(CallbackInfo ci) {
        SorterFixes.holdIdle(this);
    }
}
