/*
 * Checks the rules the sorting rests on, each on a fresh TestWorld. It covers category numbers
 * through RebalanceRouter.category, the shared key of a double chest, and which chest
 * AdaptiveRouting, StableHomeRouter and RoutingV2 pick. Each Ref is built from a real chest block
 * entity, so keys come from SorterModeManager.targetKey exactly as in play.
 */
package com.example.coppergolemsmartsorter;

import static com.example.coppergolemsmartsorter.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Set;

import com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.properties.ChestType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The rules the sorting jobs rest on: categories, container keys, homes and where a stack goes. */
@ExtendWith(LoaderExtension.class)
class RoutingRulesTest {
    /**
     * An instance field, so each test instance gets its own world.
     */
    private final TestWorld world = new TestWorld();

    /**
     * Places a chest at (x, 64, z) holding the given items, then wraps its target, container and
     * key in a Ref.
     */
    private RebalanceRouter.Ref ref(int x, int z, ItemStack... items) {
        Container chest = world.chest(x, z, items);
        Object target = SorterModeManager.createTarget(world.level.getBlockEntity(new BlockPos(x, 64, z)), world.level);
        return new RebalanceRouter.Ref(target, chest, SorterModeManager.targetKey(target));
    }

    private static Container chest(RebalanceRouter.Ref ref) {
        return (Container) ref.container;
    }

    @Test
    void categoriesFollowTheTableInOrder() throws Exception {
        ResourceLocation id = ResourceLocation.parse("testmod:compass_cookie");
        // A food item whose path contains "compass": getting 12 rather than 9 shows food is
        // checked before the table.
        Item cookie = BuiltInRegistries.ITEM.register(id,
                new Item(id, 64, DataComponentMap.EMPTY.with(DataComponents.FOOD, 2), Set.of()));

        assertEquals(12, RebalanceRouter.category(new ItemStack(cookie)));
        assertEquals(10, RebalanceRouter.category(new ItemStack(Items.WOODEN_SWORD)));
        assertEquals(3, RebalanceRouter.category(new ItemStack(Items.OAK_LOG)));
        // "=bow" needs an exact path, so "bowl" does not fall into category 10.
        assertEquals(3, RebalanceRouter.category(new ItemStack(Items.byId("minecraft:bowl"))));
        // An item matching no word or tag falls through to 24.
        assertEquals(24, RebalanceRouter.category(new ItemStack(Items.byId("testmod:widget"))));
    }

    @Test
    void bothHalvesOfADoubleChestShareTheLowerPositionsKey() {
        BlockPos left = new BlockPos(3, 64, 0);
        // The left half is at x = 3 and the right at x = 4; x is compared first, so both halves
        // take the left position's key.
        BlockPos right = left.relative(Direction.EAST);
        world.level.setBlockAndUpdate(left, Blocks.CHEST.defaultBlockState()
                .setValue(ChestBlock.TYPE, ChestType.LEFT).setValue(ChestBlock.FACING, Direction.NORTH));
        world.level.setBlockAndUpdate(right, Blocks.CHEST.defaultBlockState()
                .setValue(ChestBlock.TYPE, ChestType.RIGHT).setValue(ChestBlock.FACING, Direction.NORTH));
        // The behavior is needed only to find the connected half of the chest.
        var behavior = new TransportItemsBetweenContainers(0.5F, state -> true, state -> true);

        for (BlockPos half : List.of(left, right)) {
            Object target = SorterModeManager.createTarget(world.level.getBlockEntity(half), world.level);
            assertEquals(String.valueOf(left), LogicalContainerKey.canonical(behavior, target, SorterModeManager.targetKey(target)));
        }
    }

    @Test
    void aStackAtItsHomeStaysAndAMisplacedOneGoesHome() throws Exception {
        RebalanceRouter.Ref wood = ref(4, -2, stack(Items.OAK_PLANKS, 12));
        // The planks and the logs share category 3, while the bread is food, category 12.
        RebalanceRouter.Ref food = ref(4, 2, stack(Items.BREAD, 5), stack(Items.OAK_LOG, 3));
        List<RebalanceRouter.Ref> refs = List.of(wood, food);
        SorterFixes.Network network = new SorterFixes.Network(world.level);
        // Refresh in mode 2 indexes the storage before any stack is routed.
        AdaptiveRouting.refresh(network, 2, refs);

        // The planks already lie in the wood chest, so they stay and the result is null.
        assertNull(AdaptiveRouting.destination(network, 2, chest(wood).getItem(0), refs, wood.key, null, true));
        // The logs sit with the food, so they move to the wood chest.
        assertSame(wood, AdaptiveRouting.destination(network, 2, chest(food).getItem(1), refs, food.key, null, true));
        // The bread is already in its chest and stays.
        assertNull(AdaptiveRouting.destination(network, 2, chest(food).getItem(0), refs, food.key, null, true));
    }

    @Test
    void inItemModeAStackGoesToTheChestHoldingMostOfItAndNeverBack() throws Exception {
        // The fuller chest holds 10 iron plus 128 dirt; the other two hold 20 iron each.
        RebalanceRouter.Ref fuller = ref(4, -2, stack(Items.IRON_INGOT, 10), stack(Items.DIRT, 64), stack(Items.DIRT, 64));
        RebalanceRouter.Ref most = ref(4, 0, stack(Items.IRON_INGOT, 20));
        RebalanceRouter.Ref other = ref(4, 2, stack(Items.IRON_INGOT, 20));
        SorterFixes.Network network = new SorterFixes.Network(world.level);
        ItemStack iron = stack(Items.IRON_INGOT, 16);

        RebalanceRouter.Ref chosen = AdaptiveRouting.destination(network, 1, iron, List.of(fuller, most, other), "input", null, false);
        // Reversing the list yields the same chest, so the choice does not depend on list order.
        assertSame(chosen, RoutingV2.destinationFor(network.state, 1, iron, List.of(other, most, fuller)));
        assertNotEquals(fuller, chosen);
        // The two chests tie at 20 iron, so either may win; the test works with the loser.
        RebalanceRouter.Ref tied = chosen == most ? other : most;
        // With fallback true, the loser's iron moves to the chosen chest.
        assertSame(chosen, AdaptiveRouting.destination(network, 1, chest(tied).getItem(0), List.of(most, other), tied.key, null, true));
        // The chosen chest's own iron has nowhere better to go, so the result is null.
        assertNull(AdaptiveRouting.destination(network, 1, chest(chosen).getItem(0), List.of(most, other), chosen.key, null, true));
    }

    @Test
    void inItemModeWithNoMergeTheLighterChestCompactsIntoTheFullerOne() {
        // No item is shared: 128 dirt against 64 iron.
        RebalanceRouter.Ref fuller = ref(4, -2, stack(Items.DIRT, 64), stack(Items.DIRT, 64));
        RebalanceRouter.Ref lighter = ref(4, 2, stack(Items.IRON_INGOT, 64));
        List<RebalanceRouter.Ref> refs = List.of(fuller, lighter);

        RebalanceRouter.Candidate move = RoutingV2.bestMisplaced(SorterFixes.stateFor(world.level, refs), 1, refs);
        // With nothing to merge, the chest holding less is drained into the fuller one.
        assertSame(lighter, move.source);
        assertSame(fuller, move.dest);
    }

    @Test
    void aGroupKeepsItsHomeOnceGivenAndOverflowsWhenItIsFull() {
        // Three empty chests, so the first routing decides the home freely.
        List<RebalanceRouter.Ref> refs = List.of(ref(4, -2), ref(4, 0), ref(4, 2));
        RebalanceRouter.State state = SorterFixes.stateFor(world.level, refs);
        RebalanceRouter.Ref home = StableHomeRouter.destinationFor(state, 2, stack(Items.OAK_LOG, 16), refs);

        RebalanceRouter.Ref elsewhere = refs.get(refs.indexOf(home) == 0 ? 1 : 0);
        // Planks, also category 3, placed in another chest must not move the logs' home.
        chest(elsewhere).setItem(0, stack(Items.OAK_PLANKS, 64));
        assertSame(home, StableHomeRouter.destinationFor(state, 2, stack(Items.OAK_LOG, 16), refs));

        // Filling every slot with logs leaves the home no room.
        for (int slot = 0; slot < chest(home).getContainerSize(); slot++)
            chest(home).setItem(slot, stack(Items.OAK_LOG, 64));
        RebalanceRouter.Ref overflow = StableHomeRouter.destinationFor(state, 2, stack(Items.OAK_LOG, 16), refs);
        assertNotEquals(home, overflow);
        // Overflowing to another chest leaves category 3's recorded home unchanged.
        assertEquals(home.key, state.categoryHomes.get(3));
    }
}
