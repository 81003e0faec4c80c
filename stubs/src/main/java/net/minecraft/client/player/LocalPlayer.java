// Stand-in for the game's LocalPlayer (net.minecraft.client.player), written from the mod's callers.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The client's player. The client moves it (gravity, collisions, fluids) and tells the server where it
 * went and where it looks; the server only teleports it (tp).
 */
public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    private final Minecraft minecraft;
    private Vec3 previous = Vec3.ZERO;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, UUID uuid, String name) {
        super(level, uuid, name);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    @Override
    public ClientLevel level() {
        return (ClientLevel) super.level();
    }

    /** Keeps the last tick's place for frames, moves once its chunk is here, and tells the server. */
    @Override
    public void tick() {
        previous = position();
        if (level().hasChunkAt(blockPosition())) {
            super.tick();
            connection.sendPosition(getX(), getY(), getZ(), getDeltaMovement(), onGround());
        }
    }

    /** Between the last tick's place and the current one. */
    public Vec3 getPosition(float partialTick) {
        return previous.add(position().subtract(previous).scale(partialTick));
    }

    /** Turns to look at the point, and tells the server. */
    @Override
    public void lookAt(Vec3 target) {
        super.lookAt(target);
        connection.sendRotation(getYRot(), getXRot());
    }

    /** A sound only this player hears; printed, as the stand-in has no speakers. */
    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        System.out.printf(java.util.Locale.ROOT, "[sound] %s at the player volume %.2f pitch %.2f%n", sound.location(), volume, pitch);
    }

    @Override
    protected void displayMessage(Component message, boolean overlay) {
        if (overlay) {
            minecraft.gui.setOverlayMessage(message);
        } else {
            minecraft.gui.chat(message);
        }
    }

    /** Tells the server whether the player flies. */
    @Override
    public void onUpdateAbilities() {
        connection.sendAbilities(getAbilities().flying);
    }
}
