package dev.bravelin.client.fluid;

import dev.bravelin.network.EntityFluidPayload;
import dev.bravelin.water.FluidContacts;
import dev.bravelin.water.RealisticFluid;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToDoubleFunction;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Probes the local player and nearby items, primed TNT, experience orbs and mobs for contact with
 * the simulated fluid, and resolves the local player's {@link FluidContacts.Part}.
 *
 * <p>Boxes are handed to the simulation in {@link #frame}; the results of an earlier batch are
 * polled there and acted on in the next {@link #tick}, which updates entity contacts and reports
 * them to the server.
 *
 * <p>An entity whose sample reads dry keeps its last fluid surface for a short while, as long as it
 * has neither risen far above it nor drifted away from where it was last in the fluid.
 */
public final class FluidEntityProbes {

	/** Range around the local player within which entities are sampled for fluid contact, in blocks. */
	private static final double ENTITY_RANGE = 32.0;

	/** Oldest sample, in ticks since it was polled, that is still acted on. */
	private static final int MAX_SAMPLE_AGE = 5;

	/** Margin added to the player's collider radius when its column is taken out of the probe volume. */
	private static final double COLLIDER_MARGIN = 0.05;

	/** Below this fraction an entity is taken as dry. */
	private static final float IN_FLUID = 0.01f;

	/**
	 * One probe's result: submerged fraction in 0..1, fluid surface height derived from it, and
	 * the mean per-particle flow.
	 */
	private record Sample(float submerged, double surface, Vec3 flow) {
	}

	/**
	 * Where an entity was last seen in the fluid.
	 *
	 * <p>Bounded by age and by the entity's motion since, so a stale entry does not keep a dry
	 * entity submerged.
	 *
	 * @param height fluid surface the entity was in, in blocks
	 * @param x      entity x when it was last in the fluid
	 * @param z      entity z when it was last in the fluid
	 * @param tick   {@link #tickCount} when it was last in the fluid
	 */
	private record Surface(double height, double x, double z, int tick) {

		private static final int MAX_AGE_TICKS = 20;
		private static final double MAX_DRIFT = 0.75;
		private static final double MAX_RISE = 1.0;

		/**
		 * All three bounds must hold. With MAX_DRIFT 0.75, an entity 0.5 blocks along x and 0.6
		 * along z from its last wet spot has drifted about 0.78 and no longer holds.
		 */
		boolean holdsFor(Entity entity, int now) {
			return now - tick <= MAX_AGE_TICKS
					// An entity that has climbed a block or more above the surface has left it.
					&& entity.getY() - height < MAX_RISE
					&& Math.hypot(entity.getX() - x, entity.getZ() - z) < MAX_DRIFT;
		}
	}

	private final RealisticFluid fluid;
	private final float particlesPerBlock;

	/**
	 * The local player's fluid height above its feet, in blocks, read from the simulation rather
	 * than from the probe's sample. {@code 0} is dry; {@link Entity#getBbHeight()} and above is
	 * fully under. {@code null} leaves the player on the probe sample.
	 */
	private final @Nullable ToDoubleFunction<LocalPlayer> playerHeight;

	private final List<Entity> wanted = new ArrayList<>();
	private final List<AABB> wantedBoxes = new ArrayList<>();
	private final List<Entity> inFlight = new ArrayList<>();
	private final List<AABB> inFlightBoxes = new ArrayList<>();
	/** Four ints per probe: particle count, then the summed flow x, y and z. */
	private final int[] results = new int[128];
	private final List<Entity> measured = new ArrayList<>();
	private final List<Sample> samples = new ArrayList<>();
	/**
	 * Starts above MAX_SAMPLE_AGE, so tick acts on nothing until a batch has been polled.
	 */
	private int sampleAge = Integer.MAX_VALUE;
	private FluidContacts.Part player = FluidContacts.Part.NONE;

	/** The entities reported as in the fluid last time, so a dry-out still reaches the server once. */
	private IntOpenHashSet reported = new IntOpenHashSet();

	/**
	 * Last fluid surfaces of entities seen in the fluid, by entity id — see {@link Surface}. Updated
	 * only while an entity reads as in the fluid.
	 */
	private final Int2ObjectOpenHashMap<Surface> surfaces = new Int2ObjectOpenHashMap<>();

	/** Counts active ticks; used to age {@link #surfaces}. */
	private int tickCount;

	public FluidEntityProbes(RealisticFluid fluid, int particlesPerBlock,
			@Nullable ToDoubleFunction<LocalPlayer> playerHeight) {
		this.fluid = fluid;
		this.particlesPerBlock = particlesPerBlock;
		this.playerHeight = playerHeight;
	}

	/** The local player's fluid contact from the latest sample. */
	public FluidContacts.Part player() {
		return this.player;
	}

	/** Drop all tracked state. */
	public void reset() {
		this.wanted.clear();
		this.wantedBoxes.clear();
		this.inFlight.clear();
		this.inFlightBoxes.clear();
		this.measured.clear();
		this.samples.clear();
		this.sampleAge = Integer.MAX_VALUE;
		this.player = FluidContacts.Part.NONE;
		this.reported = new IntOpenHashSet();
		this.surfaces.clear();
	}

	/**
	 * Collect the entities to probe next, and act on the latest measurement.
	 *
	 * @param active whether the simulation is currently coupled for this fluid
	 */
	public void tick(Minecraft client, boolean active) {
		LocalPlayer localPlayer = client.player;
		wanted.clear();
		wantedBoxes.clear();
		// Surfaces and reported are kept here. Wanted stays empty, so frame starts no new batch.
		if (localPlayer == null || client.level == null || !active) {
			this.measured.clear();
			this.samples.clear();
			this.player = FluidContacts.Part.NONE;
			return;
		}
		// The player is always the first probe, so the entity cap never drops it.
		wanted.add(localPlayer);
		wantedBoxes.add(FluidContacts.probeBox(localPlayer));
		List<Entity> nearby = client.level.getEntities(
				(Entity) null,
				localPlayer.getBoundingBox().inflate(ENTITY_RANGE),
				e -> e instanceof ItemEntity || e instanceof PrimedTnt
						|| e instanceof ExperienceOrb || e instanceof Mob);
		// Nearest first, so the cap below drops the farthest entities.
		nearby.sort(Comparator.comparingDouble(e -> e.distanceToSqr(localPlayer)));
		for (Entity entity : nearby) {
			// The cap of 32 probes includes the player and matches results, which holds 128 ints
			// at four per probe.
			if (wanted.size() >= FluidSimulation.MAX_ENTITY_PROBES) {
				break;
			}
			wanted.add(entity);
			wantedBoxes.add(FluidContacts.probeBox(entity));
		}
		// Only counts ticks that are active with a player, so surface ages pause while inactive.
		tickCount++;
		if (sampleAge++ > MAX_SAMPLE_AGE) {
			// No measurement to act on: the previous one no longer describes the water.
			this.player = FluidContacts.Part.NONE;
			return;
		}
		// Forget surfaces older than the age bound.
		final int now = tickCount;
		surfaces.int2ObjectEntrySet().removeIf(e -> now - e.getValue().tick() > Surface.MAX_AGE_TICKS);
		List<EntityFluidPayload.Entry> entries = new ArrayList<>();
		IntOpenHashSet nowReported = new IntOpenHashSet();
		for (int i = 0; i < measured.size(); i++) {
			Entity entity = measured.get(i);
			Sample sample = samples.get(i);
			double surface = sample.surface();
			boolean inFluid = sample.submerged() > IN_FLUID;
			if (entity == localPlayer) {
				if (this.playerHeight != null) {
					// The simulation's own height is used for the player in place of the sample. At
					// or above full height the player is fully under, so the surface is put a block
					// above its head.
					double height = this.playerHeight.applyAsDouble(localPlayer);
					double feet = localPlayer.getY();
					// Example: feet 64.0 with bounding-box height 1.8 gives 64.9 for height 0.9,
					// and 66.8 for height 1.8 or more. Height 0 or below gives -1.0e6, a surface
					// far below anything.
					surface = height <= 0.0 ? -1.0e6
							: height >= localPlayer.getBbHeight() ? feet + localPlayer.getBbHeight() + 1.0 : feet + height;
					// The threshold scales with body height: 0.01 * 1.8 = 0.018 blocks.
					inFluid = height > IN_FLUID * localPlayer.getBbHeight();
				}
				this.player = FluidContacts.fromSurface(localPlayer, surface, sample.flow());
			} else {
				// Removed entities are neither updated nor reported.
				if (entity.isRemoved()) {
					continue;
				}
				// Remember where this one is in the fluid; once it reads dry, fall back on that
				// while it still holds.
				if (inFluid) {
					surfaces.put(entity.getId(), new Surface(surface, entity.getX(), entity.getZ(), tickCount));
				} else {
					Surface left = surfaces.get(entity.getId());
					if (left != null && left.holdsFor(entity, tickCount)) {
						surface = left.height();
						inFluid = true;
					} else {
						surfaces.remove(entity.getId());
					}
				}
				FluidContacts.put(entity, this.fluid, FluidContacts.fromSurface(entity, surface, sample.flow()));
			}
			if (inFluid) {
				entries.add(new EntityFluidPayload.Entry(entity.getId(), surface,
						(float) sample.flow().x, (float) sample.flow().y, (float) sample.flow().z));
				nowReported.add(entity.getId());
			} else if (reported.contains(entity.getId())) {
				// Sent once to the server when an entity goes dry, with a far-below surface and
				// zero flow.
				entries.add(new EntityFluidPayload.Entry(entity.getId(), -1.0e6, 0, 0, 0));
			}
		}
		// Replaced every acted-on tick, so each dry-out entry goes out only on the first dry tick.
		reported = nowReported;
		if (!entries.isEmpty() && ClientPlayNetworking.canSend(EntityFluidPayload.TYPE)) {
			ClientPlayNetworking.send(new EntityFluidPayload(this.fluid, entries));
		}
	}

	/**
	 * Collect the results of the batch in flight, if ready, then hand the simulation the boxes
	 * wanted now.
	 *
	 * <p>Results are collected even when nothing is wanted.
	 */
	public void frame(FluidSimulation simulation) {
		// Probe i in results belongs to inFlight index i, because the boxes were sent in that
		// order.
		if (simulation.pollEntityProbes(results)) {
			measured.clear();
			samples.clear();
			for (int i = 0; i < inFlight.size(); i++) {
				Entity entity = inFlight.get(i);
				AABB box = inFlightBoxes.get(i);
				int count = results[i * 4];
				double volume = box.getXsize() * box.getYsize() * box.getZsize();
				if (entity instanceof LocalPlayer) {
					// The player's own collider column is not volume the fluid can fill.
					double radius = entity.getBbWidth() / 2.0 + FluidEntityProbes.COLLIDER_MARGIN;
					// Example: width 0.6 gives radius 0.35, removing about 0.385 cubic blocks per
					// block of height. The 1.0e-3 floor keeps the divisor positive.
					volume = Math.max(volume - Math.PI * radius * radius * box.getYsize(), 1.0e-3);
				}
				// Example: volume 2 at 8 particles per block is full at 16 particles, and 4
				// particles read 0.25.
				float submerged = (float) Math.min(
						count / (volume * this.particlesPerBlock), 1.0);
				// Flow sums arrive as ints in thousandths. A summed x of 3000 over 2 particles
				// gives 1.5. A count of 0 gives zero flow rather than dividing by zero.
				Vec3 flow = count > 0
						? new Vec3(results[i * 4 + 1], results[i * 4 + 2], results[i * 4 + 3]).scale(1.0 / (1000.0 * count))
						: Vec3.ZERO;
				measured.add(entity);
				samples.add(new Sample(submerged, FluidContacts.surfaceOf(box, submerged), flow));
			}
			this.sampleAge = 0;
		}
		if (wanted.isEmpty()) {
			return;
		}
		float[] boxes = new float[6 * wantedBoxes.size()];
		for (int i = 0; i < wantedBoxes.size(); i++) {
			AABB box = wantedBoxes.get(i);
			boxes[i * 6] = (float) box.minX;
			boxes[i * 6 + 1] = (float) box.minY;
			boxes[i * 6 + 2] = (float) box.minZ;
			boxes[i * 6 + 3] = (float) box.maxX;
			boxes[i * 6 + 4] = (float) box.maxY;
			boxes[i * 6 + 5] = (float) box.maxZ;
		}
		// If the simulation refuses the batch, the earlier batch stays in flight and its results
		// still map to its own entities.
		if (simulation.probeEntities(boxes, wantedBoxes.size())) {
			inFlight.clear();
			inFlight.addAll(wanted);
			inFlightBoxes.clear();
			inFlightBoxes.addAll(wantedBoxes);
		}
	}
}
