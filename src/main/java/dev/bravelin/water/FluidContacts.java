package dev.bravelin.water;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Where each entity stands in water and lava, kept separately for the client and the server side.
 * Each fluid's part of an entry expires {@link #LIFETIME} ticks after it was written.
 */
public final class FluidContacts {

	// ticks a written part stays valid
	private static final int LIFETIME = 6;

	// smallest probe extent per axis for non-player entities
	private static final double MIN_PROBE_SIZE = 0.5;

	/** How far a player's probe box reaches past the hull on each horizontal side. */
	public static final double PLAYER_SHELL = 0.35;

	// horizontal flow up to the deadzone gives no current; above it the current grows by one per
	// FULL_CURRENT of speed, capped at MAX_CURRENT
	private static final double CURRENT_DEADZONE = 0.15;
	private static final double FULL_CURRENT = 0.8;

	private static final double MAX_CURRENT = 1.5;

	/** Surface height reported when nothing is submerged. */
	public static final double NO_SURFACE = -1e6;

	/** How far above a fully submerged probe the surface is placed. */
	private static final double FULL_EXTRA = 1.0;

	/**
	 * One fluid's part of a contact: the submerged height above the feet, whether the eyes are
	 * under the surface, and the horizontal current.
	 */
	public record Part(double height, boolean eyesInside, Vec3 flow) {
		public static final Part NONE = new Part(0, false, Vec3.ZERO);
	}

	/** The water and lava parts of an entity's contact. */
	public record Contact(Part water, Part lava) {
		public static final Contact NONE = new Contact(Part.NONE, Part.NONE);

		public Part get(RealisticFluid fluid) {
			return fluid == RealisticFluid.WATER ? water : lava;
		}
	}

	/** Both fluids' parts and the game time each one stays valid until, indexed by fluid ordinal. */
	private static final class Entry {
		private final Part[] parts = { Part.NONE, Part.NONE };
		private final long[] expires = new long[2];
	}

	private static final Map<Entity, Entry> client = new WeakHashMap<>();

	private static final Map<Entity, Entry> server = new WeakHashMap<>();

	/** The local player's own contact computation, handed over by the client. */
	private static @Nullable Function<Entity, @Nullable Contact> localPlayer;

	private FluidContacts() {
	}

	/**
	 * The probe volume: for players the hull widened by {@link #PLAYER_SHELL} on each horizontal
	 * side; for other entities the hull grown to at least {@link #MIN_PROBE_SIZE} per axis,
	 * horizontally around its centre and vertically upward from the feet.
	 */
	public static AABB probeBox(Entity entity) {
		AABB box = entity.getBoundingBox();
		if (entity instanceof Player) {
			return box.inflate(PLAYER_SHELL, 0, PLAYER_SHELL);
		}
		double growX = Math.max(0, MIN_PROBE_SIZE - box.getXsize()) / 2;
		double growZ = Math.max(0, MIN_PROBE_SIZE - box.getZsize()) / 2;
		double growY = Math.max(0, MIN_PROBE_SIZE - box.getYsize());
		return new AABB(
				box.minX - growX, box.minY, box.minZ - growZ,
				box.maxX + growX, box.maxY + growY, box.maxZ + growZ);
	}

	/**
	 * The fluid surface over a probe volume from its submerged fraction: {@link #NO_SURFACE} when
	 * nothing is submerged, {@link #FULL_EXTRA} above the top when fully submerged.
	 */
	public static double surfaceOf(AABB probe, double submerged) {
		if (submerged <= 0) {
			return NO_SURFACE;
		}
		return submerged >= 1 ? probe.maxY + FULL_EXTRA : probe.minY + submerged * probe.getYsize();
	}

	/**
	 * A fluid surface as an entity sees it: the height above its feet, capped at its own height,
	 * with the flow mapped by {@link #toVanillaFlow}; {@link Part#NONE} when the surface is at or
	 * below the feet.
	 */
	public static Part fromSurface(Entity entity, double surfaceY, Vec3 flow) {
		double height = Math.clamp(surfaceY - entity.getBoundingBox().minY, 0, entity.getBbHeight());
		if (height <= 0) {
			return Part.NONE;
		}
		return new Part(height, height > entity.getEyeHeight(), toVanillaFlow(flow));
	}

	/**
	 * Maps a flow onto vanilla's current scale: horizontal only, zero up to
	 * {@link #CURRENT_DEADZONE}, then rising linearly and capped at {@link #MAX_CURRENT}.
	 */
	public static Vec3 toVanillaFlow(Vec3 flow) {
		double speed = Math.hypot(flow.x, flow.z);
		if (!(speed > CURRENT_DEADZONE)) {
			return Vec3.ZERO;
		}
		double scale = Math.min((speed - CURRENT_DEADZONE) / FULL_CURRENT, MAX_CURRENT) / speed;
		return new Vec3(flow.x * scale, 0, flow.z * scale);
	}

	/**
	 * Lets the client compute contacts itself; on the client side {@link #get} prefers a non-null
	 * answer from it over stored entries.
	 */
	public static void setLocalPlayerSource(Function<Entity, @Nullable Contact> source) {
		localPlayer = source;
	}

	/** Stores one fluid's part for an entity, valid for {@link #LIFETIME} ticks. */
	public static void put(Entity entity, RealisticFluid fluid, Part part) {
		Entry entry = map(entity).computeIfAbsent(entity, e -> new Entry());
		entry.parts[fluid.ordinal()] = part;
		entry.expires[fluid.ordinal()] = entity.level().getGameTime() + LIFETIME;
	}

	/** The entity's current contact, or null when neither part is live; fully expired entries are dropped. */
	public static @Nullable Contact get(Entity entity) {
		Function<Entity, @Nullable Contact> source = localPlayer;
		if (source != null && entity.level().isClientSide()) {
			Contact own = source.apply(entity);
			if (own != null) {
				return own;
			}
		}
		Entry entry = map(entity).get(entity);
		if (entry == null) {
			return null;
		}
		long now = entity.level().getGameTime();
		Part water = entry.expires[0] >= now ? entry.parts[0] : Part.NONE;
		Part lava = entry.expires[1] >= now ? entry.parts[1] : Part.NONE;
		if (water == Part.NONE && lava == Part.NONE) {
			if (entry.expires[0] < now && entry.expires[1] < now) {
				map(entity).remove(entity);
			}
			return null;
		}
		return new Contact(water, lava);
	}

	/** Forgets all client-side contacts. */
	public static void clearClient() {
		client.clear();
	}

	private static Map<Entity, Entry> map(Entity entity) {
		return entity.level().isClientSide() ? client : server;
	}
}
