package dev.bravelin.water;

import dev.bravelin.network.EntityFluidPayload;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The server side of fluid contacts: checks the client's reports and stores them in
 * {@link FluidContacts}.
 */
public final class RealisticFluidEntities {

	private static final double MAX_REPORT_DISTANCE = 64;

	// fraction of the TNT's height that must be under water
	private static final double TNT_IN_WATER = 0.3;

	private RealisticFluidEntities() {
	}

	public static void report(ServerPlayer player, EntityFluidPayload payload) {
		ServerLevel level = player.level();
		for (EntityFluidPayload.Entry entry : payload.entries()) {
			Entity entity = level.getEntity(entry.entityId());
			if (entity == null || (entity instanceof Player && entity != player)
					|| entity.distanceToSqr(player) > MAX_REPORT_DISTANCE * MAX_REPORT_DISTANCE) {
				continue;
			}

			Vec3 flow = new Vec3(entry.flowX(), entry.flowY(), entry.flowZ());
			if (!flow.isFinite() || !Double.isFinite(entry.surfaceY())) {
				continue;
			}
			FluidContacts.put(entity, payload.fluid(), FluidContacts.fromSurface(entity, entry.surfaceY(), flow));
		}
	}

	/** True when at least {@link #TNT_IN_WATER} of the TNT's height is under water. */
	public static boolean tntInWater(PrimedTnt tnt) {
		FluidContacts.Contact contact = FluidContacts.get(tnt);
		return contact != null && contact.water().height() >= TNT_IN_WATER * tnt.getBbHeight();
	}
}
