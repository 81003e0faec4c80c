package dev.bravelin.client;

import dev.bravelin.BraveLin;
import dev.bravelin.client.fluid.FluidManager;
import dev.bravelin.client.fluid.FluidRenderer;
import dev.bravelin.client.fluid.LavaManager;
import dev.bravelin.client.fluid.SimTuning;
import dev.bravelin.client.fluid.StoredFluids;
import dev.bravelin.client.fluid.WaterContact;
import dev.bravelin.client.jelly.JellyField;
import dev.bravelin.water.FluidCellList;
import dev.bravelin.water.FluidContacts;
import dev.bravelin.water.RealisticFluid;
import dev.bravelin.water.RealisticFluidStorage;
import dev.bravelin.water.RealisticFluidStore;

import it.unimi.dsi.fastutil.longs.Long2LongMap;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Development-only automation: with {@code -Dbravelin.playtest=true} the test
 * world is opened and the arena built for manual play; with
 * {@code -Dbravelin.autotest=true} a fully hands-off run: load the test world,
 * build the arena, run the script, quit.
 */
public final class DevSession {

	private static final String PLAYTEST_WORLD_ID = "bravelin-arena-flat";
	private static final String AUTOTEST_WORLD_ID = "bravelin-arena-autotest";

	/**
	 * Order matters: tick compares ordinals, and in autotest every stage from WAIT_WATER on has
	 * its open screens closed.
	 */
	private enum Stage { WAIT_TITLE, WAIT_WORLD, SETTLE, WAIT_WATER, SCRIPT, DONE }

	private record Step(int delayTicks, Runnable action) {}

	private static boolean autotest;
	/** Set while the world is left and rejoined: open screens are then left alone. */
	private static boolean rejoining;
	/**
	 * Static and never reset; DONE is terminal and the tick handler stays registered.
	 */
	private static Stage stage = Stage.WAIT_TITLE;
	private static int stageTick;
	private static final List<Step> script = new ArrayList<>();
	private static int scriptIndex;

	private DevSession() {}

	public static void registerIfEnabled() {
		// Autotest wins when both properties are set; with neither, no tick handler is registered.
		autotest = Boolean.getBoolean("bravelin.autotest");
		if (autotest || Boolean.getBoolean("bravelin.playtest")) {
			BraveLin.LOGGER.info("[session] {} enabled", autotest ? "autotest" : "playtest");
			ClientTickEvents.END_CLIENT_TICK.register(DevSession::tick);
		}
	}

	private static void advance(Stage next) {
		BraveLin.LOGGER.info("[session] stage {} -> {}", stage, next);
		stage = next;
		// stageTick restarts at 0 on every stage change.
		stageTick = 0;
	}

	private static void tick(Minecraft client) {
		stageTick++;
		// In autotest any screen that opens (pause menu and the like) is
		// closed again, so the shots show the world.
		if (autotest && !rejoining
				&& stage.ordinal() >= Stage.WAIT_WATER.ordinal()
				&& client.gui.screen() != null) {
			client.gui.setScreen(null);
		}
		switch (stage) {
			case WAIT_TITLE -> {
				// stageTick has counted every client tick since registration, so this needs both
				// the title screen and at least 21 ticks.
				if (client.gui.screen() instanceof TitleScreen && stageTick > 20) {
					openWorld(client);
					advance(Stage.WAIT_WORLD);
				}
			}
			case WAIT_WORLD -> {
				if (client.player != null && client.level != null) {
					advance(Stage.SETTLE);
				}
			}
			case SETTLE -> {
				if (stageTick > 60) {
					// The MOTION_BLOCKING height is the y just above the top block of column 0,0,
					// so surface - 1 puts the arena base on that block.
					int surface = client.level.getHeight(
							Heightmap.Types.MOTION_BLOCKING, 0, 0);
					// A void world has no surface to find; build on the floor.
					if (surface <= client.level.getMinY()) {
						// This gives an arena base at y -61.
						surface = -60;
					}
					TestArena.build(client.player, new BlockPos(0, surface - 1, 0));
					// Screenshots must show the world, not our HUD.
					if (autotest && !client.gui.hud.isHidden()) {
						client.gui.hud.toggle();
					}
					advance(Stage.WAIT_WATER);
				}
			}
			case WAIT_WATER -> {
				// No timeout: if no particle ever appears, the session stays in this stage.
				if (FluidManager.particleCount() > 0) {
					BraveLin.LOGGER.info("[session] arena filled with {} particles",
							FluidManager.particleCount());
					if (autotest) {
						FluidManager.setProfiling(true);
						// Only the first property set picks the script; the order of these checks
						// is the precedence.
						if (Boolean.getBoolean("bravelin.probe")) {
							buildProbeScript(client);
						} else if (Boolean.getBoolean("bravelin.view")) {
							buildViewScript(client);
						} else if (Boolean.getBoolean("bravelin.source")) {
							buildSourceScript(client);
						} else if (Boolean.getBoolean("bravelin.jelly")) {
							buildJellyScript(client);
						} else if (Boolean.getBoolean("bravelin.follow")) {
							buildFollowScript(client);
						} else if (Boolean.getBoolean("bravelin.wake")) {
							buildWakeScript(client);
						} else if (Boolean.getBoolean("bravelin.cliff")) {
							buildCliffScript(client);
						} else {
							buildScript(client);
						}
						advance(Stage.SCRIPT);
					} else {
						// Playtest gets one setup step and then DONE; the client is left running
						// for manual play.
						buildShowcase(client);
						advance(Stage.SCRIPT);
					}
				}
			}
			case SCRIPT -> {
				// Every step whose delay has passed runs; the delay of the
				// next step counts from the last one that ran.
				while (scriptIndex < script.size()
						&& stageTick >= script.get(scriptIndex).delayTicks()) {
					script.get(scriptIndex++).action().run();
					stageTick = 0;
				}
				if (scriptIndex >= script.size()) {
					advance(Stage.DONE);
				}
			}
			case DONE -> {}
		}
	}

	private static void buildScript(Minecraft client) {
		// Every builder clears the list and the index first, so only one script is ever queued.
		script.clear();
		scriptIndex = 0;

		// --- 0. The test terrains: start, pool, waterfall ---
		step(1, () -> {
			fly(client);
			command(client, TestArena.tp(-4.5, 1.0, -0.5, 90, 8));
		});
		for (int i = 1; i <= 6; i++) {
			final int frame = i;
			// The first shot waits longer than the rest of the burst.
			step(i == 1 ? 10 : 2, () -> shot(client, "arena_0_start_burst_" + frame));
		}
		step(100, () -> command(client, TestArena.tp(-1.5, 7, -21.5, 0, 22)));
		step(20, () -> shot(client, "arena_1_overview"));
		// Render comparison at the resting pool: mesh first, then the SSF
		// reference.
		step(1, () -> FluidManager.logProfile());
		step(1, () -> command(client, TestArena.tp(-4.5, 1.0, -0.5, 90, 8)));
		compare(client, 20, "arena_2_pool_window");
		for (int i = 1; i <= 3; i++) {
			final int frame = i;
			step(1, () -> shot(client, "arena_2_window_burst_" + frame));
		}
		step(1, () -> command(client, TestArena.tp(-10.5, 4.0, -4.5, 0, 40)));
		compare(client, 20, "arena_3_pool_above");
		step(1, () -> command(client, TestArena.tp(-10.5, 4.5, -13.5, 0, 15)));
		step(20, () -> shot(client, "arena_3b_ladder"));
		step(1, () -> command(client, TestArena.tp(-11.0, 1.2, -1.5, 0, -15)));
		// Underwater shots, each with the camera's water contact logged.
		step(100, () -> {
			logContact();
			shot(client, "arena_4_underwater");
		});
		step(1, () -> command(client, TestArena.tp(-11.0, 1.2, -1.5, 0, -70)));
		step(20, () -> {
			logContact();
			shot(client, "arena_5_underwater_up");
			FluidManager.logProfile();
		});
		// Horizontal look through the pool window.
		step(1, () -> command(client, TestArena.tp(-10.0, 1.2, -1.5, -90, 5)));
		step(20, () -> shot(client, "arena_5b_underwater_window"));

		step(1, () -> command(client, TestArena.tp(3.5, 3.0, -3.5, -90, 10)));
		compare(client, 30, "arena_6_waterfall");

		// --- 0b. Displacement: a block placed in the tank, then the dam removed ---
		step(1, () -> command(client, TestArena.tp(-1.5, 4.5, 8.5, 0, 25)));
		step(20, () -> logStats("tank", "before", -2, 1, 12, 1, 7, 15));
		step(1, () -> command(client, fill(-1, 1, 13, -1, 1, 13, "stone")));
		step(3, () -> {
			logStats("tank", "block+3t", -2, 1, 12, 1, 7, 15);
			shot(client, "arena_6b_block_in_tank");
		});
		step(10, () -> logStats("tank", "block+13t", -2, 1, 12, 1, 7, 15));
		step(30, () -> {
			logStats("tank", "block+43t", -2, 1, 12, 1, 7, 15);
			shot(client, "arena_6c_tank_settled");
		});
		// Dam break: the tank wall is removed.
		step(1, () -> command(client, TestArena.tp(-1.5, 3.0, -1.5, 0, 12)));
		// Removes the same wall box that the probe script rebuilds in glass before each case.
		step(20, () -> command(client, fill(-2, 1, 11, 0, 3, 11, "air")));
		step(20, () -> shot(client, "arena_7_dam_break"));
		step(50, () -> FluidManager.logProfile());

		// --- 1. Flood ---
		compare(client, 1, "arena_8_flood");
		step(1, () -> command(client, TestArena.tp(-1.0, 3.5, 3.0, 180, 45)));
		compare(client, 20, "arena_9_flood_close");

		// --- 2. Vertical shaft ---
		step(1, () -> {
			command(client, TestArena.tp(-1.5, 3.5, -15.5, 0, 50));
			// Three pours stacked above each other.
			BlockPos base = TestArena.base();
			for (int i = 0; i < 3; i++) {
				FluidManager.pour(base.offset(-1, 2 + i, -12));
			}
		});
		step(30, () -> shot(client, "arena_10_bucket_fall"));
		compare(client, 60, "arena_11_puddle");
		// Distant view.
		step(1, () -> command(client, TestArena.tp(-1.5, 16, -34.5, 0, 30)));
		compare(client, 20, "arena_12_far");

		// --- 2c. Stairs ---
		step(1, () -> {
			command(client, TestArena.tp(10.5, 10, 0.5, -45, 25));
			BlockPos base = TestArena.base();
			for (int i = 0; i < 4; i++) {
				// i % 2 * 2 gives x 16, 18, 16, 18: two pours on each of two spots.
				FluidManager.pour(base.offset(16 + i % 2 * 2, 7, 13));
			}
		});
		step(40, () -> shot(client, "arena_13_stairs_pour"));
		step(1, () -> command(client, TestArena.tp(23.5, 4.0, 8.5, 90, 15)));
		step(40, () -> shot(client, "arena_14_stairs_side"));
		step(1, () -> command(client, TestArena.tp(17.5, 9.0, 19.5, 180, 35)));
		step(20, () -> shot(client, "arena_15_stairs_behind"));

		// --- 3. Block displacement in a static pool ---
		step(1, () -> command(client, TestArena.tp(-6.5, 5.0, -0.5, 90, 35)));
		step(20, () -> logStats("pool", "before", -13, 1, -4, -8, 6, 4));
		step(1, () -> command(client, fill(-11, 1, 0, -11, 1, 0, "stone")));
		step(5, () -> {
			logStats("pool", "block+5t", -13, 1, -4, -8, 6, 4);
			shot(client, "arena_16_block_in_pool");
		});
		step(15, () -> logStats("pool", "block+20t", -13, 1, -4, -8, 6, 4));
		step(40, () -> {
			logStats("pool", "block+60t", -13, 1, -4, -8, 6, 4);
			// Two pours onto the pool surface.
			FluidManager.pour(TestArena.base().offset(-11, 2, -2));
			FluidManager.pour(TestArena.base().offset(-10, 2, -2));
		});
		step(5, () -> {
			logStats("pool", "pour+5t", -13, 1, -4, -8, 6, 4);
			shot(client, "arena_17_pour_on_pool");
		});
		step(15, () -> logStats("pool", "pour+20t", -13, 1, -4, -8, 6, 4));
		step(40, () -> {
			logStats("pool", "pour+60t", -13, 1, -4, -8, 6, 4);
			shot(client, "arena_18_pool_settled");
		});

		// --- 4. Items in the water: an oak log and an apple ---
		step(1, () -> command(client, "kill @e[type=item]"));
		step(2, () -> {
			command(client, summon("item", 10.5, 4.6, -6.5,
					"{Item:{id:\"minecraft:oak_log\",count:1}}"));
			command(client, summon("item", 10, 3.6, -4.5,
					"{Item:{id:\"minecraft:apple\",count:1}}"));
			logItems(client, "items@0t");
		});
		// Eight logs 10 ticks apart, labelled 10t to 80t after the summon.
		for (int t = 10; t <= 80; t += 10) {
			final String label = "items@" + t + "t";
			step(10, () -> logItems(client, label));
		}

		// --- 5. The player in the water ---
		step(1, () -> {
			// Flight off so the player drops into the water; it is switched back on after the
			// logs.
			land(client);
			command(client, TestArena.tp(10.5, 3.0, -4.5, 0, 30));
		});
		for (int t = 10; t <= 60; t += 10) {
			final String label = "player@" + t + "t";
			step(10, () -> logPlayer(client, label));
		}
		step(1, () -> fly(client));

		// --- 6. A pig in the pool ---
		step(1, () -> {
			command(client, TestArena.tp(-6.5, 3.5, -0.5, 90, 25));
			command(client, summon("pig", -11.5, 1.05, 2.5, "{NoAI:0b}"));
		});
		for (int t = 10; t <= 120; t += 10) {
			final String label = "pig@" + t + "t";
			step(10, () -> logMobs(client, label));
		}
		step(1, () -> shot(client, "arena_18b_pig_swims"));

		// --- 7. Explosion in the pool ---
		step(1, () -> {
			logPoolBlocks(client, "tnt before");
			// fuse:60 sets off the explosion 60 ticks after the summon: the shot at 55 ticks comes
			// just before it, the next at 80 after it.
			command(client, summon("tnt", -10.5, 1.3, -2.5, "{fuse:60}"));
		});
		step(55, () -> shot(client, "arena_19_tnt_lit"));
		step(25, () -> {
			logPoolBlocks(client, "tnt after");
			shot(client, "arena_20_tnt_after");
		});
		step(40, () -> shot(client, "arena_21_tnt_settled"));

		// --- 8. Lava ---
		step(1, () -> command(client, TestArena.tp(17.5, 5.0, 22.5, 180, 12)));
		step(10, () -> {
			for (int i = 0; i < 4; i++) {
				LavaManager.pour(TestArena.base().offset(17, 7 + i, 13));
			}
			logLava("lava@0s");
		});
		// Labels count from the pour at 20 ticks a second: 20 ticks = 1 s, +60 = 4 s, +20 +40 = 7
		// s, +1 +20 +100 = 13 s.
		step(20, () -> {
			logLava("lava@1s");
			shot(client, "arena_22_lava_poured");
		});
		step(60, () -> {
			logLava("lava@4s");
			shot(client, "arena_23_lava_4s");
			// A pig and a stick dropped into the lava.
			command(client, summon("pig", 17.5, 7.20, 13.5, "{}"));
			command(client, summon("item", 16.5, 7.50, 13.5,
					"{Item:{id:\"minecraft:stick\",count:1}}"));
		});
		step(20, () -> {
			// Counted from the summon: 20 ticks = 1 s, then 60 = 3 s, then 60 + 1 + 20 + 100 = 181
			// ≈ 9 s.
			logMobs(client, "lavaPig@1s");
			logItems(client, "lavaItem@1s");
		});
		step(40, () -> {
			logMobs(client, "lavaPig@3s");
			logItems(client, "lavaItem@3s");
			logLava("lava@7s");
			shot(client, "arena_24_lava_7s");
		});
		step(1, () -> command(client, TestArena.tp(19.5, 9.5, 16.5, 150, 40)));
		step(20, () -> shot(client, "arena_25_lava_close"));
		step(100, () -> {
			logLava("lava@13s");
			logMobs(client, "lavaPig@9s");
			shot(client, "arena_26_lava_13s");
		});
		step(1, () -> command(client, TestArena.tp(24.5, 6.0, 6.5, 60, 20)));
		step(20, () -> shot(client, "arena_27_lava_side_late"));
		// Water poured onto the lava.
		step(1, () -> command(client, TestArena.tp(19.5, 10.5, 17.5, 150, 40)));
		step(5, () -> {
			BraveLin.LOGGER.info("[probe] quench before: water particles={} lava particles={}",
					FluidManager.particleCount(), LavaManager.particleCount());
			FluidManager.pour(TestArena.base().offset(17, 10, 13));
		});
		step(10, () -> shot(client, "arena_28_water_on_lava"));
		step(30, () -> {
			BraveLin.LOGGER.info("[probe] quench after: water particles={} lava particles={}",
					FluidManager.particleCount(), LavaManager.particleCount());
			shot(client, "arena_29_water_on_lava_after");
		});

		// --- 9. A single pour on the floor, then a block in the puddle ---
		step(1, () -> command(client, TestArena.tp(22.5, 4.5, 0.5, 0, 50)));
		step(2, () -> FluidManager.pour(TestArena.base().offset(22, 1, 4)));
		step(80, () -> shot(client, "arena_30_puddle"));
		step(1, () -> command(client, fill(22, 1, 4, 22, 1, 4, "stone")));
		step(10, () -> shot(client, "arena_31_puddle_block"));
		step(40, () -> shot(client, "arena_32_puddle_block_settled"));

		// --- 10. Lava at night ---
		step(1, () -> {
			// 18000 is midnight in game time; 6000 later restores noon.
			command(client, "time set 18000");
			command(client, TestArena.tp(28.5, 9.0, 22.5, 130, 15));
		});
		step(40, () -> shot(client, "arena_33_lava_night"));
		// Then from above.
		step(1, () -> command(client, TestArena.tp(17.5, 50, 40.5, 180, 57)));
		step(40, () -> shot(client, "arena_34_lava_far_above"));
		step(1, () -> command(client, "time set 6000"));

		step(40, () -> {
			BraveLin.LOGGER.info("[session] autotest DONE");
			// Stopping the client ends the autotest run; it is always the last step.
			client.stop();
		});
	}

	/**
	 * Views of the arena from increasing distances, logging the profile and
	 * taking a few frames at each spot.
	 */
	private static void buildViewScript(Minecraft client) {
		script.clear();
		scriptIndex = 0;
		step(1, () -> {
			fly(client);
			command(client, TestArena.tp(-1.5, 7, -21.5, 0, 22));
		});
		step(80, () -> {
			BraveLin.LOGGER.info("[view] near {}", FluidManager.profileSummary());
			shot(client, "view_0_near");
		});
		// x, y, z, yaw, pitch in arena coordinates.
		double[][] spots = {
				{-10.5, 14, -45.5, 0, 18},
				{-10.5, 24, -70.5, 0, 17},
				{-10.5, 34, -100.5, 0, 15},
				{50.5, 40, 40.5, 135, 25},
		};
		for (int i = 0; i < spots.length; i++) {
			final double[] s = spots[i];
			final int index = i + 1;
			step(1, () -> command(client, TestArena.tp(s[0], s[1], s[2], (float) s[3],
					(float) s[4])));
			step(60, () -> BraveLin.LOGGER.info("[view] spot{} {}", index,
					FluidManager.profileSummary()));
			// A few consecutive frames per spot.
			for (int f = 0; f < 4; f++) {
				final int frame = f;
				step(1, () -> shot(client, "view_" + index + "_f" + frame));
			}
		}
		step(10, () -> {
			BraveLin.LOGGER.info("[session] autotest DONE");
			client.stop();
		});
	}

	/**
	 * Water source blocks: one filling a glass tank, then sources on top of,
	 * beside and at the foot of a stone brick pillar.
	 */
	private static void buildSourceScript(Minecraft client) {
		script.clear();
		scriptIndex = 0;
		String source = "bravelin:realistic_water_source";
		step(1, () -> {
			fly(client);
			command(client, fill(15, 1, -22, 20, 4, -16, "glass"));
			// Hollowing leaves a one-block glass shell around an inner space x 16..19, z -21..-17.
			command(client, fill(16, 1, -21, 19, 4, -17, "air"));
			command(client, TestArena.tp(17.5, 6.0, -10.5, 180, 30));
		});
		step(10, () -> command(client, fill(17, 1, -19, 17, 1, -19,
				source + "[north=true,east=true,south=true,west=true]")));
		for (int t = 1; t <= 6; t++) {
			final int seconds = t * 5;
			// 99 + 1 ticks put samples 5 s apart, matching seconds; the teleport holds the camera
			// in place before every shot.
			step(99, () -> command(client, TestArena.tp(17.5, 6, -10.5, 180, 30)));
			step(1, () -> {
				logStats("tank", seconds + "s", 16, 1, -21, 20, 5, -16);
				shot(client, "source_tank_" + seconds + "s");
			});
		}
		step(1, () -> command(client, fill(17, 1, -19, 17, 1, -19, "air")));
		step(1, () -> {
			// A stone brick pillar with a source on top, one hanging beside
			// it and one on the floor.
			command(client, fill(18, 1, 20, 18, 9, 20, "stone_bricks"));
			command(client, fill(18, 10, 20, 18, 10, 20, source
					+ "[up=false,down=false,north=false,south=false,east=true,west=true]"));
			command(client, fill(22, 10, 20, 22, 10, 20, source
					+ "[up=false,down=true,north=false,south=false,east=false,west=false]"));
			command(client, fill(14, 1, 20, 14, 1, 20, source
					+ "[up=true,down=false,north=false,south=false,east=false,west=false]"));
		});
		for (int t = 1; t <= 4; t++) {
			final int seconds = t * 3;
			// 59 + 1 ticks = 3 s per sample.
			step(59, () -> command(client, TestArena.tp(20.5, 8, 8.5, 0, 15)));
			step(1, () -> {
				BraveLin.LOGGER.info("[source] tower {}s {}", seconds,
						FluidManager.profileSummary());
				shot(client, "source_tower_" + seconds + "s");
			});
		}
		step(10, () -> {
			BraveLin.LOGGER.info("[session] autotest DONE");
			client.stop();
		});
	}


	/**
	 * Realistic slime and honey blocks: falling pigs, the player landing, a
	 * sticky piston, water on the blocks and lava setting leaves alight. With
	 * {@code -Dbravelin.jellyFluids=true} the drain and lava source steps run
	 * first.
	 */
	private static void buildJellyScript(Minecraft client) {
		script.clear();
		scriptIndex = 0;
		step(1, () -> {
			fly(client);
			command(client, TestArena.tp(-6.5, 5.0, -0.5, 90, 35));
		});
		if (Boolean.getBoolean("bravelin.jellyFluids")) {
			addDrainAndLavaSteps(client);
		}
		addJellySteps(client);
		step(10, () -> {
			BraveLin.LOGGER.info("[session] autotest DONE");
			client.stop();
		});
	}

	private static void addDrainAndLavaSteps(Minecraft client) {
		step(20, () -> {
			BraveLin.LOGGER.info("[jelly] pool before drain: {} particles",
					FluidManager.particleCount());
			shot(client, "drain_0_before");
			// A drain under a corner of the pool.
			command(client, fill(-13, 0, -4, -13, 0, -4,
					"bravelin:realistic_drain[up=true]"));
		});
		for (int t = 1; t <= 5; t++) {
			final int seconds = t * 3;
			// 60 ticks = 3 s per sample.
			step(60, () -> {
				BraveLin.LOGGER.info("[jelly] drain {}s: {} particles", seconds,
						FluidManager.particleCount());
				logStats("pool", seconds + "s", -13, 1, -4, -8, 4, 4);
				shot(client, "drain_" + seconds + "s");
			});
		}
		step(1, () -> {
			// A stone brick trough for the lava source.
			command(client, fill(14, 1, -23, 21, 3, -15, "stone_bricks"));
			command(client, fill(15, 1, -22, 20, 3, -16, "air"));
			command(client, TestArena.tp(17.5, 8.0, -9.5, 180, 40));
		});
		step(10, () -> command(client, fill(17, 1, -19, 17, 1, -19,
				"bravelin:realistic_lava_source[north=true,east=true,south=true,west=true]")));
		for (int t = 1; t <= 3; t++) {
			final int seconds = t * 4;
			// 79 + 1 ticks = 4 s per sample.
			step(79, () -> command(client, TestArena.tp(17.5, 8.0, -9.5, 180, 40)));
			step(1, () -> {
				logLava("lava source " + seconds + "s");
				shot(client, "lava_source_" + seconds + "s");
			});
		}
		step(1, () -> command(client, fill(17, 1, -19, 17, 1, -19, "air")));
	}

	private static void addJellySteps(Minecraft client) {
		step(1, () -> {
			// A row of slime and honey blocks with a single block of each in
			// front of it.
			command(client, fill(-22, 1, 14, -15, 1, 18, "air"));
			command(client, fill(-22, 1, 16, -20, 1, 18,
					"bravelin:realistic_slime_block[facing=north]"));
			command(client, fill(-17, 1, 16, -15, 1, 18,
					"bravelin:realistic_honey_block"));
			command(client, fill(-21, 1, 14, -21, 1, 14,
					"bravelin:realistic_slime_block[facing=north]"));
			command(client, fill(-16, 1, 14, -16, 1, 14,
					"bravelin:realistic_honey_block"));
			command(client, TestArena.tp(-18.5, 3.2, 9.0, 0, 18));
		});
		step(1, () -> client.options.fov().set(70));
		step(20, () -> shot(client, "jelly_0_rest"));
		// Close-ups of the slime and the honey block.
		step(1, () -> command(client, TestArena.tp(-19.2, 1.08, 12.6,
				34.4f, 27.5f)));
		step(10, () -> shot(client, "jelly_0_slime_close"));
		step(1, () -> command(client, TestArena.tp(-14.7, 1.08, 12.6,
				34.4f, 27.5f)));
		step(10, () -> shot(client, "jelly_0_honey_close"));
		// Low views of the pads from the front and from behind.
		step(1, () -> command(client, TestArena.tp(-18.5, 1.0, 12.0, 0, 12)));
		step(10, () -> shot(client, "jelly_0_pads_low"));
		step(1, () -> command(client, TestArena.tp(-18.5, 1.0, 22.0, 180, 12)));
		step(10, () -> shot(client, "jelly_0_pads_back"));
		// Shadows seen from above: realistic slime, vanilla slime, glass and
		// realistic honey side by side.
		step(1, () -> {
			command(client, fill(-28, 1, 8, -28, 1, 8,
					"bravelin:realistic_slime_block[facing=north]"));
			command(client, fill(-30, 1, 8, -30, 1, 8, "slime_block"));
			command(client, fill(-32, 1, 8, -32, 1, 8, "glass"));
			command(client, fill(-34, 1, 8, -34, 1, 8,
					"bravelin:realistic_honey_block"));
			command(client, TestArena.tp(-30.5, 7.0, 8.5, 0, 89));
		});
		step(20, () -> shot(client, "jelly_0_shadow"));
		// A pig dropped onto each kind of block.
		for (String kind : new String[] {"slime", "honey"}) {
			// x -20.5 and -15.5 drop the pig over the single slime block at x -21 and the single
			// honey block at x -16, both in row z 14.
			double x = kind.equals("slime") ? -20.5 : -15.5;
			step(1, () -> {
				// Only one pig at a time.
				command(client, "kill @e[type=pig]");
				command(client, TestArena.tp(x, 1.6, 11.9, 0, 12));
			});
			step(10, () -> command(client, summon("pig", x, 5.0, 14.5, "{}")));
			// Three moments after the summon.
			int previous = 0;
			for (int frame : new int[] {14, 18, 25}) {
				// Delays are differences, so the steps run 14, 18 and 25 ticks after the summon:
				// delays 14, 4 and 7.
				final int delay = frame - previous;
				previous = frame;
				step(delay, () -> {
					// Teleported again each frame so every shot is taken from the same spot.
					command(client, TestArena.tp(x, 1.6, 11.9, 0, 12));
					logMobs(client, kind + " t" + frame);
					BraveLin.LOGGER.info(
							"[jelly] {} t{} nodes={} maxDisplacement={}",
							kind, frame, JellyField.nodeCount(),
							JellyField.maxDisplacement());
					shot(client, "jelly_" + kind + "_t" + frame);
				});
			}
		}
		step(1, () -> {
			command(client, "kill @e[type=pig]");
			land(client);
			// The player falls onto the slime blocks, looking down.
			command(client, TestArena.tp(-20.5, 6.0, 17.5, 0, 75));
		});
		int previousLanding = 0;
		for (int frame : new int[] {17, 24}) {
			// Delays 17 then 7 put the logs 17 and 24 ticks after the drop.
			final int delay = frame - previousLanding;
			previousLanding = frame;
			step(delay, () -> {
				logPlayer(client, "player on slime t" + frame);
				BraveLin.LOGGER.info("[jelly] player t{} maxDisplacement={}",
						frame, JellyField.maxDisplacement());
				shot(client, "jelly_player_t" + frame);
			});
		}
		// A sticky piston pushing and pulling a slime block.
		step(1, () -> {
			fly(client);
			command(client, fill(-23, 3, 20, -23, 3, 20, "sticky_piston[facing=east]"));
			command(client, fill(-22, 3, 20, -22, 3, 20, "bravelin:realistic_slime_block[facing=north]"));
			// A plank on top of the slime block.
			command(client, fill(-22, 4, 20, -22, 4, 20, "oak_planks"));
			command(client, TestArena.tp(-19.3, 2.78, 18.2, 43.7f, 15.8f));
		});
		step(20, () -> shot(client, "piston_0_before"));
		for (String move : new String[] {"push", "pull"}) {
			// A redstone block at x -24, behind the piston, powers it; air in its place lets it
			// retract.
			step(1, () -> command(client, fill(-24, 3, 20, -24, 3, 20,
					move.equals("push") ? "redstone_block" : "air")));
			int previous = 0;
			for (int frame : new int[] {1, 2, 3, 4, 6, 8, 11, 15, 22}) {
				// Frames 1 to 22 ticks after the toggle; the delays run 1, 1, 1, 1, 2, 2, 3, 4, 7.
				final int delay = frame - previous;
				previous = frame;
				step(delay, () -> {
					BraveLin.LOGGER.info(
							"[jelly] piston {} t{} nodes={} maxDisplacement={}",
							move, frame, JellyField.nodeCount(),
							JellyField.maxDisplacement());
					shot(client, "piston_" + move + "_t" + frame);
				});
			}
			// Reads y 3 and 4 at x -22 and -21, where the slime block and plank sit before and
			// after a push.
			step(1, () -> logBlocks(client, "piston " + move, -22, 20, -21, 20));
		}
		// A water source between the blocks, removed after four seconds.
		step(1, () -> {
			command(client, fill(-18, 1, 15, -18, 1, 15,
					"bravelin:realistic_water_source[up=true,down=false,north=false,south=false,east=false,west=false]"));
			command(client, TestArena.tp(-18.5, 1.6, 10.5, 0, 20));
		});
		// 80 ticks = 4 s of flow before the source is removed.
		step(80, () -> command(client, fill(-18, 1, 15, -18, 1, 15, "air")));
		step(60, () -> shot(client, "jelly_water_low"));
		step(1, () -> command(client, TestArena.tp(-18.5, 6.0, 12.0, 0, 55)));
		step(10, () -> shot(client, "jelly_water_high"));
		// Lava poured onto leaves and planks.
		step(1, () -> {
			command(client, fill(-36, 1, -16, -28, 1, -10, "oak_leaves[persistent=true]"));
			command(client, fill(-36, 1, -13, -28, 1, -13, "oak_planks"));
			command(client, TestArena.tp(-32, 7, -4, 180, 40));
		});
		step(5, () -> {
			for (int i = 0; i < 4; i++) {
				// Four pours at x -32 and -31, y 3 and 4, above the plank row at z -13.
				LavaManager.pour(TestArena.base().offset(-32 + i % 2, 3 + i / 2, -13));
			}
		});
		for (int seconds : new int[] {3, 8}) {
			// 60 ticks = 3 s after the pour, then 100 more = 8 s.
			step(seconds == 3 ? 60 : 100, () -> {
				// The box x -38..-26, z -18..-8 surrounds the leaf bed at x -36..-28, z -16..-10.
				logFire(client, "lava fire " + seconds + "s", -38, -18, -26, -8);
				shot(client, "lava_fire_" + seconds + "s");
			});
		}
	}

	/**
	 * Water and lava poured in a glass basin far from the arena; the camera
	 * then moves away and back, and the world is left and rejoined, logging
	 * what the client and the server keep.
	 */
	private static void buildFollowScript(Minecraft client) {
		script.clear();
		scriptIndex = 0;
		step(1, () -> {
			// A glass basin away from the arena.
			FluidManager.clearEverywhere();
			TestArena.refill();
			fly(client);
			command(client, fill(96, 0, -4, 104, 3, 4, "glass"));
			command(client, fill(97, 1, -3, 103, 3, 3, "air"));
			command(client, TestArena.tp(100.5, 9, -12.5, 0, 40));
		});
		step(60, () -> logFollow(client, "before pour"));
		// The floor is poured in two layers.
		for (int layer = 0; layer < 2; layer++) {
			final int y = 1 + layer;
			step(layer == 0 ? 1 : 30, () -> {
				// i % 7 and i / 7 cover x 97..103 and z -3..3: one pour into each of the 49 inner
				// cells of the basin.
				for (int i = 0; i < 49; i++) {
					FluidManager.pour(TestArena.base().offset(97 + i % 7, y,
							-3 + i / 7));
				}
				logFollow(client, "after pour layer " + y);
			});
		}
		// Lava poured into a hole in a bed of oak leaves.
		step(1, () -> {
			command(client, fill(106, 1, 6, 111, 1, 11, "oak_leaves[persistent=true]"));
			command(client, fill(108, 1, 8, 109, 1, 9, "air"));
		});
		step(5, () -> {
			for (int i = 0; i < 8; i++) {
				// x 108..109, z 8..9, y 1..2: two layers of four pours filling the 2 x 2 hole.
				LavaManager.pour(TestArena.base().offset(108 + i % 2, 1 + i / 4,
						8 + (i / 2) % 2));
			}
		});
		step(60, () -> {
			logFollow(client, "far 3s");
			shot(client, "follow_1_far");
		});
		// Back at the arena, looking towards the basin.
		step(1, () -> {
			client.options.fov().set(50);
			command(client, TestArena.tp(-3.5, 37, -24.5, 0, 50));
		});
		step(40, () -> {
			logFollow(client, "looking back");
			shot(client, "follow_2_stored");
		});
		step(1, () -> {
			client.options.fov().set(70);
			command(client, TestArena.tp(-1.5, 7, -21.5, 0, 22));
		});
		step(15, () -> {
			// 15 ticks = 0.75 s after arriving; the next label adds 60 ticks for 3.75 s.
			logFollow(client, "back 0.75s");
			shot(client, "follow_3_waking");
			LavaManager.pour(TestArena.base().offset(-20, 1, -20));
		});
		step(60, () -> {
			logFollow(client, "back 3.75s");
			shot(client, "follow_4_woken");
		});

		// --- Far: the basin again ---
		step(1, () -> {
			client.options.fov().set(50);
			command(client, TestArena.tp(102.5, 32, -12.5, 0, 62));
		});
		step(40, () -> {
			logFollow(client, "far water kept");
			logFire(client, "kept lava fire", 104, 4, 113, 13);
			shot(client, "follow_5_far_kept");
		});

		// --- Leaving and rejoining the world ---
		step(1, () -> {
			client.options.fov().set(70);
			command(client, TestArena.tp(-1.5, 7, -21.5, 0, 22));
		});
		step(40, () -> {
			logFollow(client, "before leaving");
			// Set before disconnecting so tick leaves the saving and loading screens open. The
			// stage stays SCRIPT, so the next steps keep counting ticks while no world is loaded,
			// and command drops anything sent meanwhile.
			rejoining = true;
			client.disconnectWithSavingScreen();
		});
		// The world exists by now, so openWorld opens it instead of creating it.
		step(60, () -> openWorld(client));
		step(200, () -> {
			// Cleared only 200 ticks (10 s) after reopening; from here open screens are closed
			// again.
			rejoining = false;
			logFollow(client, "rejoined 10s");
			shot(client, "follow_6_rejoined");
		});
		step(10, () -> {
			BraveLin.LOGGER.info("[session] autotest DONE");
			client.stop();
		});
	}

	/**
	 * Water poured far east and then far west of the arena; the camera then
	 * walks back towards the pool in steps while the pool is logged.
	 */
	private static void buildWakeScript(Minecraft client) {
		script.clear();
		scriptIndex = 0;
		step(1, () -> {
			FluidManager.clearEverywhere();
			TestArena.refill();
			fly(client);
		});
		for (int side : new int[] {1, -1}) {
			String name = side > 0 ? "east" : "west";
			step(60, () -> command(client, TestArena.tp(side * 72.5, 6.0, 0.5,
					side > 0 ? 90.0f : -90.0f, 40)));
			step(20, () -> {
				for (int i = 0; i < 9; i++) {
					// A 3 x 3 grid starting 68 blocks out on the chosen side.
					FluidManager.pour(TestArena.base().offset(side * 68 + i % 3, 1, -1 + i / 3));
				}
				logFollow(client, name + " poured far");
			});
			step(80, () -> {
				logFollow(client, name + " far 4s");
				logStats("pool", name + " far", -13, 1, -4, -8, 4, 4);
			});
			// Back towards the arena, four blocks at a time.
			for (int x = 64; x >= 4; x -= 4) {
				final double at = side * x + 0.5;
				step(5, () -> command(client, TestArena.tp(at, 6.0, -10.5,
						side > 0 ? 90.0f : -90.0f, 20)));
			}
			step(5, () -> command(client, TestArena.tp(-10.5, 7, -12.5, 0, 35)));
			for (int t = 1; t <= 8; t++) {
				final int tick = t * 10;
				step(10, () -> {
					logStats("pool", name + " +" + tick + "t", -13, 1, -4, -8, 4, 4);
					logStats("pool-wide", name + " +" + tick + "t", -20, 0, -12, 0, 16, 12);
					// Shots only at 10, 40 and 80 ticks; every sample is logged.
					if (tick == 10 || tick == 40 || tick == 80) {
						shot(client, "wake_" + name + "_" + tick + "t");
					}
				});
			}
			step(1, () -> logFollow(client, name + " back"));
		}
		step(10, () -> {
			BraveLin.LOGGER.info("[session] autotest DONE");
			client.stop();
		});
	}

	/**
	 * Water poured on top of a tall stone brick column: logs what the server
	 * keeps while it falls, then watches the ground, leaves it far behind and
	 * comes back.
	 */
	private static void buildCliffScript(Minecraft client) {
		script.clear();
		scriptIndex = 0;
		step(1, () -> {
			FluidManager.clearEverywhere();
			fly(client);
			// A single column 159 blocks tall, y 1..159 above the arena base; the camera sits near
			// its top at y 161.
			command(client, fill(40, 1, 40, 40, 159, 40, "stone_bricks"));
			command(client, TestArena.tp(37.5, 161, 40.5, -90, 55));
		});
		// Six pours on top of the column, five seconds apart.
		for (int t = 1; t <= 6; t++) {
			final int seconds = t * 5;
			step(20, () -> {
				for (int i = 0; i < 6; i++) {
					// A 2 x 3 grid at x 41..42, z 39..41, y 160.
					FluidManager.pour(TestArena.base().offset(41 + i % 2, 160, 39 + i / 2));
				}
			});
			// 20 + 79 + 1 ticks = 5 s per round, matching seconds.
			step(79, () -> command(client, TestArena.tp(37.5, 161, 40.5, -90, 55)));
			step(1, () -> {
				logFollow(client, "cliff top " + seconds + "s");
				logKept(client, "cliff top " + seconds + "s");
				shot(client, "cliff_top_" + seconds + "s");
			});
		}
		// A side view of the falling water.
		step(1, () -> command(client, TestArena.tp(52.5, 70, 32.5, 45, 50)));
		step(100, () -> {
			logKept(client, "cliff falling");
			shot(client, "cliff_mid");
		});
		step(200, () -> logKept(client, "cliff settled"));
		// The ground at the foot of the column.
		step(1, () -> command(client, TestArena.tp(52.5, 4, 32.5, 45, 20)));
		for (int t = 1; t <= 4; t++) {
			final int tick = t * 20;
			step(20, () -> {
				logFollow(client, "cliff ground +" + tick + "t");
				logStats("ground", "+" + tick + "t", 30, 0, 30, 60, 10, 60);
				shot(client, "cliff_ground_" + tick + "t");
			});
		}
		step(1, () -> command(client, fill(42, 1, 34, 50, 5, 34, "oak_leaves[persistent=true]")));
		step(20, () -> shot(client, "cliff_leaves"));
		// Far away and back.
		step(1, () -> command(client, TestArena.tp(452.5, 4, 32.5, 45, 20)));
		step(60, () -> logFollow(client, "cliff far away"));
		step(1, () -> command(client, TestArena.tp(52.5, 4, 32.5, 45, 20)));
		step(80, () -> {
			logFollow(client, "cliff back");
			logStats("ground", "back", 30, 0, 30, 60, 10, 60);
			shot(client, "cliff_back");
		});
		step(10, () -> {
			BraveLin.LOGGER.info("[session] autotest DONE");
			client.stop();
		});
	}

	private static void logKept(Minecraft client, String label) {
		IntegratedServer server = client.getSingleplayerServer();
		if (server == null) {
			return;
		}
		// Server state is read on the server thread and logged from there when it runs, so this
		// line can land out of order with client-side lines.
		server.execute(() -> {
			ServerLevel level = server.overworld();
			// Index 0 is logged as blocks and index 1 as particles.
			long[] totals = RealisticFluidStorage.store(level).totals(RealisticFluid.WATER);
			int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
			int hanging = 0;
			Long2LongMap kept = RealisticFluidStorage.store(level).keptCells(RealisticFluid.WATER);
			for (long pos : kept.keySet()) {
				int y = BlockPos.getY(pos);
				minY = Math.min(minY, y);
				maxY = Math.max(maxY, y);
				// A cell with neither kept water nor a collision shape under it.
				BlockPos below = BlockPos.of(pos).below();
				if (!kept.containsKey(below.asLong())
						&& level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
					hanging++;
				}
			}
			int baseY = TestArena.base().getY();
			BraveLin.LOGGER.info("[cliff] {}: server keeps {} blocks / {} particles,"
							+ " y {}..{} above the floor, {} with nothing under them",
					label, totals[0], totals[1], minY - baseY, maxY - baseY, hanging);
			// The four highest kept cells.
			kept.long2LongEntrySet().stream()
					.sorted((a, b) -> Integer.compare(BlockPos.getY(b.getLongKey()),
							BlockPos.getY(a.getLongKey())))
					.limit(4)
					.forEach(entry -> {
						BlockPos entryPos = BlockPos.of(entry.getLongKey());
						BraveLin.LOGGER.info("[cliff]   {} amount={} vy={} below={} held={}",
								entryPos.subtract(TestArena.base()),
								FluidCellList.amount(entry.getLongValue()),
								FluidCellList.velocity(entry.getLongValue(), 1),
								level.getBlockState(entryPos.below()).getBlock().getDescriptionId(),
								kept.containsKey(entryPos.below().asLong()));
					});
		});
	}

	/**
	 * Client counts are read at once on the client thread; server totals are posted to the server
	 * thread and logged when it runs them. Without an integrated server only the client line
	 * appears.
	 */
	private static void logFollow(Minecraft client, String label) {
		BraveLin.LOGGER.info("[follow] {}: water particles={} lava particles={}"
						+ " client kept water blocks={} lava blocks={}",
				label, FluidManager.particleCount(), LavaManager.particleCount(),
				StoredFluids.get(RealisticFluid.WATER).cells().size(),
				StoredFluids.get(RealisticFluid.LAVA).cells().size());
		IntegratedServer server = client.getSingleplayerServer();
		if (server != null) {
			server.execute(() -> {
				RealisticFluidStore store = RealisticFluidStorage.store(server.overworld());
				long[] water = store.totals(RealisticFluid.WATER);
				long[] lava = store.totals(RealisticFluid.LAVA);
				BraveLin.LOGGER.info("[follow] {}: server keeps water {} blocks / {} particles,"
								+ " lava {} blocks / {} particles",
						label, water[0], water[1], lava[0], lava[1]);
			});
		}
	}

	private static void logFire(Minecraft client, String label,
			int x1, int z1, int x2, int z2) {
		BlockPos base = TestArena.base();
		int fire = 0, burnable = 0;
		// Counts fire and lava-ignitable blocks in the client's level, y 0..4 above the base.
		for (BlockPos pos : BlockPos.betweenClosed(
				base.offset(x1, 0, z1), base.offset(x2, 4, z2))) {
			BlockState state = client.level.getBlockState(pos);
			if (state.is(BlockTags.FIRE)) {
				fire++;
			} else if (state.ignitedByLava()) {
				burnable++;
			}
		}
		BraveLin.LOGGER.info("[jelly] {}: fire={} burnable={} lavaParticles={}",
				label, fire, burnable, LavaManager.particleCount());
	}

	/**
	 * Playtest setup: slime and honey blocks, a sticky piston with a slime
	 * block and a lever, and a stack of each block in the inventory.
	 */
	private static void buildShowcase(Minecraft client) {
		script.clear();
		scriptIndex = 0;
		step(1, () -> {
			command(client, fill(-22, 1, 14, -15, 1, 18, "air"));
			command(client, fill(-22, 1, 16, -20, 1, 18,
					"bravelin:realistic_slime_block[facing=north]"));
			command(client, fill(-17, 1, 16, -15, 1, 18,
					"bravelin:realistic_honey_block"));
			command(client, fill(-21, 1, 14, -21, 1, 14,
					"bravelin:realistic_slime_block[facing=north]"));
			command(client, fill(-16, 1, 14, -16, 1, 14,
					"bravelin:realistic_honey_block"));
			command(client, fill(-27, 2, 19, -17, 8, 21, "air"));
			command(client, fill(-23, 1, 23, -23, 1, 23, "sticky_piston[facing=east]"));
			command(client, fill(-22, 1, 23, -22, 1, 23,
					"bravelin:realistic_slime_block[facing=north]"));
			// A stone block carrying the lever that drives the piston.
			command(client, fill(-25, 1, 23, -25, 1, 23, "stone"));
			command(client, fill(-24, 1, 23, -24, 1, 23, "lever[face=wall,facing=east]"));
			command(client, "give @s bravelin:realistic_slime_block 64");
			command(client, "give @s bravelin:realistic_honey_block 64");
			command(client, TestArena.tp(-18.5, 1.0, 11.0, 0, 15));
		});
	}

	private static void logBlocks(Minecraft client, String label,
			int x1, int z1, int x2, int z2) {
		BlockPos base = TestArena.base();
		StringBuilder line = new StringBuilder();
		// y 3 and 4 at both given columns.
		for (int[] p : new int[][] {{x1, 3, z1}, {x1, 4, z1}, {x2, 3, z2}, {x2, 4, z2}}) {
			line.append(String.format(Locale.ROOT, " (%d,%d,%d)=%s",
					p[0], p[1], p[2],
					client.level.getBlockState(base.offset(p[0], p[1], p[2]))
							.getBlock().getDescriptionId()));
		}
		BraveLin.LOGGER.info("[jelly] {}:{}", label, line);
	}

	/**
	 * Reads probe.txt from the game directory: one test case per line, a name
	 * followed by the settings handed to {@link SimTuning}; empty lines and
	 * lines starting with {@code #} are skipped. Each case runs through the
	 * same fixed phases and logs the numbers.
	 */
	private static void buildProbeScript(Minecraft client) {
		script.clear();
		scriptIndex = 0;
		List<String> lines;
		try {
			lines = Files.readAllLines(
					client.gameDirectory.toPath().resolve("probe.txt"));
		} catch (IOException e) {
			BraveLin.LOGGER.error("[probe] cannot read probe.txt", e);
			// An unreadable file still runs one case named default with empty settings.
			lines = List.of("default");
		}
		step(1, () -> command(client, TestArena.tp(-1.5, 7, -21.5, 0, 22)));
		for (String line : lines) {
			String trimmed = line.trim();
			if (trimmed.isEmpty() || trimmed.startsWith("#")) {
				continue;
			}
			// Splits once: the first word is the name, the rest goes to SimTuning unchanged.
			String[] parts = trimmed.split("\\s+", 2);
			final String name = parts[0];
			final String settings = parts.length > 1 ? parts[1] : "";
			// The glass dam is rebuilt and the pool refilled for every case, so each starts from
			// the same water; the settings are applied 10 ticks later, just before the refill.
			step(1, () -> command(client, fill(-2, 1, 11, 0, 3, 11, "glass")));
			step(10, () -> {
				BraveLin.LOGGER.info("[probe] {}: {}", name, SimTuning.apply(settings));
				TestArena.refill();
			});
			// 60 ticks ≈ 3 s after the settings, then 100 more ≈ 8 s.
			step(60, () -> logStats(name, "pool@3s", -13, 1, -4, -8, 4, 4));
			step(100, () -> logStats(name, "pool@8s", -13, 1, -4, -8, 4, 4));
			step(1, () -> command(client, fill(-2, 1, 11, 0, 3, 11, "air")));
			// 20, 40 and 80 ticks after the dam opens: 1, 2 and 4 s.
			step(20, () -> logStats(name, "flood@1s", -6, 1, -1, 5, 3, 11));
			step(20, () -> logStats(name, "flood@2s", -6, 1, -1, 5, 3, 11));
			step(40, () -> logStats(name, "flood@4s", -6, 1, -1, 5, 3, 11));
			step(1, () -> {
				BlockPos base = TestArena.base();
				for (int i = 0; i < 3; i++) {
					FluidManager.pour(base.offset(-1, 2 + i, -12));
				}
			});
			step(60, () -> logStats(name, "puddle@3s", -12, 1, -20, 10, 3, -5));
		}
		step(10, () -> {
			BraveLin.LOGGER.info("[session] autotest DONE");
			client.stop();
		});
	}

	/** Motion statistics of the water in a box given in arena coordinates. */
	private static void logStats(String name, String label,
			double x1, double y1, double z1, double x2, double y2, double z2) {
		BlockPos base = TestArena.base();
		float[] s = FluidManager.motionStats(
				new Vec3(base.getX() + x1, base.getY() + y1, base.getZ() + z1),
				new Vec3(base.getX() + x2, base.getY() + y2, base.getZ() + z2));
		// motionStats values by index: mean speed, fast count, total count and height.
		BraveLin.LOGGER.info(String.format(Locale.ROOT,
				"[probe] %-14s %-9s mean=%.3fm/s fast=%5d of %6d height=%.3fm  %s",
				name, label, s[0], (int) s[1], (int) s[2], s[3], FluidManager.profileSummary()));
	}

	/** Summon command with arena coordinates. */
	private static String summon(String entity, double x, double y, double z, String nbt) {
		BlockPos base = TestArena.base();
		// Locale.ROOT keeps a dot as decimal separator, which the command parser expects.
		return String.format(Locale.ROOT, "summon minecraft:%s %.2f %.2f %.2f %s",
				entity, base.getX() + x, base.getY() + y, base.getZ() + z, nbt);
	}

	/** Items near the arena, relative to the arena base, with their fluid contact. */
	private static void logItems(Minecraft client, String label) {
		BlockPos base = TestArena.base();
		StringBuilder line = new StringBuilder();
		for (ItemEntity item : client.level.getEntitiesOfClass(ItemEntity.class,
				new AABB(base).inflate(30))) {
			Vec3 p = item.position().subtract(base.getX(), base.getY(), base.getZ());
			FluidContacts.Contact c = FluidContacts.get(item);
			line.append(String.format(Locale.ROOT, " %s@(%.1f,%.1f,%.1f)",
					item.getItem().getItem(), p.x, p.y, p.z));
			if (c != null) {
				line.append(String.format(Locale.ROOT,
						"[water h=%.2f flow=(%.2f,%.2f) lava h=%.2f]",
						c.water().height(), c.water().flow().x, c.water().flow().z, c.lava().height()));
			}
		}
		BraveLin.LOGGER.info("[probe] {}:{}", label, line);
	}

	/** Non-air blocks of the pool shell, to check what TNT destroyed. */
	private static void logPoolBlocks(Minecraft client, String label) {
		BlockPos base = TestArena.base();
		int solid = 0;
		int total = 0;
		for (BlockPos pos : BlockPos.betweenClosed(
				base.offset(-14, 0, -5), base.offset(-8, 3, 4))) {
			// Strict interior above the floor: x -13..-9, z -4..3, y 1..3, 120 blocks. Everything
			// else of the 7 x 4 x 10 box is the shell: 280 - 120 = 160 blocks.
			boolean inside = pos.getX() > base.getX() - 14 && pos.getX() < base.getX() - 8
					&& pos.getZ() > base.getZ() - 5 && pos.getZ() < base.getZ() + 4
					&& pos.getY() > base.getY();
			if (!inside) {
				total++;
				if (!client.level.getBlockState(pos).isAir()) {
					solid++;
				}
			}
		}
		BraveLin.LOGGER.info("[probe] {}: pool shell {} of {} blocks", label, solid, total);
	}

	private static void step(int delayTicks, Runnable action) {
		script.add(new Step(delayTicks, action));
	}

	/**
	 * Two shots a few ticks apart — mesh first, then SSF — after which the
	 * mesh renderer is switched back on.
	 */
	private static void compare(Minecraft client, int delayTicks, String name) {
		// Timeline: mesh shot at delayTicks, renderer switched 1 tick later, SSF shot 2 ticks
		// after that, so the SSF shot is 3 ticks after the mesh one; mesh is restored 1 tick
		// later.
		step(delayTicks, () -> shot(client, name));
		step(1, () -> FluidManager.setMode(FluidRenderer.Mode.FLUID));
		step(2, () -> shot(client, name + "_ssf"));
		step(1, () -> FluidManager.setMode(FluidRenderer.Mode.MESH));
	}

	private static void fly(Minecraft client) {
		// Only players allowed to fly are put in flight; otherwise nothing changes.
		if (client.player != null && client.player.getAbilities().mayfly) {
			client.player.getAbilities().flying = true;
			client.player.onUpdateAbilities();
		}
	}

	private static void land(Minecraft client) {
		if (client.player != null) {
			client.player.getAbilities().flying = false;
			client.player.onUpdateAbilities();
		}
	}

	private static void logPlayer(Minecraft client, String label) {
		BlockPos base = TestArena.base();
		Vec3 p = client.player.position().subtract(base.getX(), base.getY(), base.getZ());
		Vec3 v = client.player.getDeltaMovement();
		BraveLin.LOGGER.info(String.format(Locale.ROOT,
				"[probe] %s: pos=(%.2f,%.2f,%.2f) vel=(%.3f,%.3f,%.3f) inWater=%s height=%.2f",
				label, p.x, p.y, p.z, v.x, v.y, v.z,
				client.player.isInWater(), WaterContact.waterHeight()));
	}

	/** Lava motion statistics in the box around the stairs. */
	private static void logLava(String label) {
		BlockPos base = TestArena.base();
		float[] s = LavaManager.motionStats(
				new Vec3(base.getX() + 10, base.getY() + 1, base.getZ() + 2),
				new Vec3(base.getX() + 24, base.getY() + 14, base.getZ() + 16));
		BraveLin.LOGGER.info(String.format(Locale.ROOT,
				"[probe] %s: lava particles=%d mean=%.3fm/s fast=%d inBox=%d height=%.2f  %s",
				label, LavaManager.particleCount(), s[0], (int) s[1], (int) s[2], s[3],
				FluidManager.profileSummary()));
	}

	/**
	 * Mobs near the arena, relative to the arena base; the state of each
	 * matching server-side entity is read and logged on the server thread, so
	 * those lines can land after the client's.
	 */
	private static void logMobs(Minecraft client, String label) {
		BlockPos base = TestArena.base();
		StringBuilder line = new StringBuilder();
		for (Mob mob : client.level.getEntitiesOfClass(Mob.class,
				new AABB(base).inflate(30))) {
			Vec3 p = mob.position().subtract(base.getX(), base.getY(), base.getZ());
			line.append(String.format(Locale.ROOT,
					" %s@(%.2f,%.2f,%.2f) inWater=%s fluidHeight=%.2f inLava=%s onFire=%s health=%.1f",
					mob.getType().toShortString(), p.x, p.y, p.z,
					mob.isInWater(), mob.getFluidHeight(FluidTags.WATER),
					mob.isInLava(), mob.isOnFire(), mob.getHealth()));
			IntegratedServer server = client.getSingleplayerServer();
			if (server != null) {
				var dimension = client.level.dimension();
				UUID id = mob.getUUID();
				server.execute(() -> {
					Entity real = server.getLevel(dimension).getEntity(id);
					if (real != null) {
						BraveLin.LOGGER.info(String.format(Locale.ROOT,
								"[probe] %s: %s [server y=%.2f vy=%.3f inWater=%s fluidHeight=%.2f]",
								label, real.getType().toShortString(),
								real.getY() - base.getY(), real.getDeltaMovement().y,
								real.isInWater(), real.getFluidHeight(FluidTags.WATER)));
					}
				});
			}
		}
		BraveLin.LOGGER.info("[probe] {}:{}", label, line);
	}

	private static void logContact() {
		BraveLin.LOGGER.info("[session] water contact: height={} eyes={} cameraUnderwater={}",
				WaterContact.waterHeight(),
				WaterContact.eyesInWater(),
				WaterContact.cameraUnderwater());
	}

	private static void command(Minecraft client, String command) {
		// Without a player, as while the follow script is disconnected, the command is dropped.
		if (client.player != null) {
			client.player.connection.sendCommand(command);
		}
	}

	/** Fill command with arena coordinates; blocks without a namespace get minecraft:. */
	private static String fill(int x1, int y1, int z1, int x2, int y2, int z2, String block) {
		BlockPos base = TestArena.base();
		return String.format("fill %d %d %d %d %d %d %s",
				base.getX() + x1, base.getY() + y1, base.getZ() + z1,
				base.getX() + x2, base.getY() + y2, base.getZ() + z2,
				block.contains(":") ? block : "minecraft:" + block);
	}

	/**
	 * Opens the test world, creating it as a flat creative world the first
	 * time.
	 */
	private static void openWorld(Minecraft client) {
		// Separate world folders keep autotest runs from changing the playtest world.
		String worldId = autotest ? AUTOTEST_WORLD_ID : PLAYTEST_WORLD_ID;
		if (client.getLevelSource().levelExists(worldId)) {
			client.createWorldOpenFlows().openWorld(worldId,
					() -> client.gui.setScreen(new TitleScreen()));
			return;
		}
		LevelSettings settings = new LevelSettings(
				"BraveLin Arena",
				GameType.CREATIVE,
				new LevelSettings.DifficultySettings(Difficulty.PEACEFUL, false, false),
				true,
				WorldDataConfiguration.DEFAULT);
		client.createWorldOpenFlows().createFreshLevel(
				worldId,
				settings,
				new WorldOptions(1234L, false, false),
				registries -> registries.lookupOrThrow(Registries.WORLD_PRESET)
						.getOrThrow(WorldPresets.FLAT).value()
						.createWorldDimensions(),
				new TitleScreen());
	}

	/** Saves a screenshot named after the step into the game directory. */
	private static void shot(Minecraft client, String name) {
		// Scale 1; the callback only logs the outcome message.
		Screenshot.grab(client.gameDirectory, name + ".png",
				client.gameRenderer.mainRenderTarget(), 1,
				message -> BraveLin.LOGGER.info("[session] screenshot {}: {}", name, message.getString()));
	}
}
