/*
 * Builds a small world by hand and sets a golem's mode through simulated player uses. It then
 * fills the input chest from the command-line arguments, ticks the level a fixed number of times,
 * and prints what each chest and the golem's hand hold. main only starts the loader on a fresh
 * temporary directory and has it call run by class name. The chests must be placed before anything
 * reads their block entities, because container simply casts whatever block entity sits at a
 * position.
 */
package com.example.coppergolemsmartsorter.example;

import java.nio.file.Files;

import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;
import com.github.smallinger.copperagebackport.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLoader;

/**
 * The server's part of a game with this mod: a copper chest as input, three storage chests, a
 * copper golem set to the mode given, and the chests printed after it has worked.
 * Arguments: the mode (0 to 3), then the input's items as namespace:path*count.
 */
public final class SortingExample {
    /**
     * Number of level ticks the golem gets before the chests are printed; at the game's 20 ticks
     * per second this is 150 seconds.
     */
    private static final int TICKS = 3000;

    private SortingExample() {}

    public static void main(String[] args) throws Exception {
        // The loader is given the class name and the arguments rather than run being called here,
        // so the loader itself invokes run.
        StandInLoader.start(Files.createTempDirectory("sorter-game")).run(SortingExample.class.getName(), args);
    }

    public static void run(String[] args) {
        ServerLevel level = new ServerLevel();
        BlockPos input = new BlockPos(0, 64, 0);
        BlockPos[] storage = {new BlockPos(4, 64, -2), new BlockPos(4, 64, 0), new BlockPos(4, 64, 2)};
        level.setBlockAndUpdate(input, ModBlocks.COPPER_CHEST.defaultBlockState());
        for (BlockPos pos : storage)
            level.setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
        // Planks and bread each already sit in a storage chest before sorting starts, while the
        // third chest stays empty.
        container(level, storage[0]).setItem(0, new ItemStack(Items.OAK_PLANKS, 12));
        container(level, storage[1]).setItem(0, new ItemStack(Items.BREAD, 6));

        CopperGolemEntity golem = new CopperGolemEntity(level);
        golem.setPos(2.5, 64, 0.5);
        level.addFreshEntity(golem);
        Player player = new Player(level);
        // Each empty-hand main-hand use advances the mode by one from 0, so "2" gives two uses and
        // mode 2. Values above 3 wrap because the mode cycles modulo 4. A missing or non-numeric
        // first argument throws before any ticking.
        for (int use = 0; use < Integer.parseInt(args[0]); use++)
            player.interactOn(golem, InteractionHand.MAIN_HAND);

        Container inputChest = container(level, input);
        int slot = 0;
        for (int i = 1; i < args.length; i++) {
            // "minecraft:cobblestone*100" splits into an id and a count of 100; an argument
            // without "*" means a count of 1.
            String[] item = args[i].split("\\*");
            ItemStack stack = new ItemStack(Items.byId(item[0]), item.length > 1 ? Integer.parseInt(item[1]) : 1);
            // split takes at most one full stack each time, so 100 cobblestone at a maximum of 64
            // fills slot 0 with 64 and the next slot with 36, and slots carry on across arguments.
            while (!stack.isEmpty())
                inputChest.setItem(slot++, stack.split(stack.getMaxStackSize()));
        }

        for (int tick = 0; tick < TICKS; tick++)
            level.tick();

        // These are the mode messages sent when the golem was used above.
        player.getReceivedMessages().forEach(message -> System.out.println("Player is told: " + message.getString()));
        System.out.println("After " + TICKS + " ticks:");
        print("input", level, input);
        for (BlockPos pos : storage)
            print("storage", level, pos);
        // At the end the golem may still be carrying a stack it picked up but has not yet put
        // down.
        if (!golem.getMainHandItem().isEmpty())
            System.out.println("  golem holds " + golem.getMainHandItem().getCount() + " " + golem.getMainHandItem().getItem());
    }

    private static Container container(ServerLevel level, BlockPos pos) {
        // Assumes the block entity at pos is a Container; every position passed here had a chest
        // placed in run.
        return (Container) level.getBlockEntity(pos);
    }

    private static void print(String kind, ServerLevel level, BlockPos pos) {
        StringBuilder line = new StringBuilder("  " + kind + " chest at " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ":");
        Container chest = container(level, pos);
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            ItemStack stack = chest.getItem(slot);
            if (!stack.isEmpty())
                line.append(' ').append(stack.getCount()).append(' ').append(stack.getItem());
        }
        // A chest with no stacks gets " empty" appended, so the header line is never left bare.
        System.out.println(chest.isEmpty() ? line + " empty" : line.toString());
    }
}
