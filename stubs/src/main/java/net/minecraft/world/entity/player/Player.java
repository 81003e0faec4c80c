// Stand-in for the game's Player (net.minecraft.world.entity.player), written from the mod's callers.
package net.minecraft.world.entity.player;

import net.minecraft.sounds.SoundSource;
import net.minecraft.sounds.SoundEvent;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();

    protected Player(Level level, UUID uuid, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
        setUUID(uuid);
    }

    public String getPlainName() {
        return name;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void onUpdateAbilities() {
    }

    public boolean isCreative() {
        return abilities.instabuild;
    }

    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    public double blockInteractionRange() {
        return isCreative() ? 5 : 4.5;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.offhand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.setSelectedItem(stack);
        } else {
            inventory.offhand = stack;
        }
    }

    /** Throws a stack down in front of the player. */
    public void drop(ItemStack stack) {
        var item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setDeltaMovement(getViewVector(1).scale(0.3));
        level().addFreshEntity(item);
    }

    @Override
    public boolean hurt(float amount) {
        return !abilities.invulnerable && super.hurt(amount);
    }

    /** The text above the hotbar. */
    public void sendOverlayMessage(Component message) {
        displayMessage(message, true);
    }

    /** A chat line. */
    public void sendSystemMessage(Component message) {
        displayMessage(message, false);
    }

    /** Where messages go: the server's player sends them to its client, the client shows them. */
    protected abstract void displayMessage(Component message, boolean overlay);

    /** A sound at the player, for everyone near; the client's own player plays it just for itself. */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        level().playSound(null, blockPosition(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    /** A flying player does not fall. */
    @Override
    protected double getGravity() {
        return abilities.flying ? 0 : super.getGravity();
    }
}
