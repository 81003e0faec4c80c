/*
 * Builds the mod's options screen as three headed sections (water, lava, general), followed by a
 * button that clears all fluids. Every option writes its new value straight into the single config
 * instance fetched when the list is built. Some options also push the change into running systems
 * such as FluidManager or FluidLight at once. Nothing is written to disk until the screen is
 * removed, when removed() saves the config.
 */
package dev.bravelin.client.config;

import com.mojang.serialization.Codec;

import dev.bravelin.client.fluid.FluidLight;
import dev.bravelin.client.fluid.FluidManager;
import dev.bravelin.client.fluid.FluidRenderer;

import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

/**
 * The in-game config screen for the mod's water, lava and general options.
 * The config is saved when the screen is removed.
 */
public final class BraveLinConfigScreen extends OptionsSubScreen {
    public BraveLinConfigScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, Component.translatable("bravelin.options.title"));
    }

    @Override
    protected void addOptions() {
        // All callbacks below capture this same instance and change its fields directly, so an
        // edit is live in memory at once but persisted only by save() in removed().
        BraveLinConfig config = BraveLinConfig.get();
        this.list.addHeader(Component.translatable("bravelin.options.header.water"));
        // The water view only cycles between MESH and FLUID, and any other current mode starts the
        // control at MESH. The label key is built from the enum name lower-cased with Locale.ROOT,
        // so MESH reads bravelin.options.waterView.mesh in every locale. The codec stores the mode
        // by its enum name. Choosing a value calls FluidManager.setMode directly instead of
        // setting a config field.
        this.list.addSmall(new OptionInstance<?>[] {
                distance("bravelin.options.waterDistance", config.waterDistance,
                        value -> config.waterDistance = value),
                new OptionInstance<>("bravelin.options.waterView",
                        OptionInstance.cachedConstantTooltip(
                                Component.translatable("bravelin.options.waterView.tooltip")),
                        (caption, value) -> Options.genericValueLabel(caption,
                                Component.translatable("bravelin.options.waterView."
                                        + value.name().toLowerCase(Locale.ROOT))),
                        new OptionInstance.Enum<>(List.of(FluidRenderer.Mode.MESH, FluidRenderer.Mode.FLUID),
                                Codec.STRING.xmap(FluidRenderer.Mode::valueOf, Enum::name)),
                        FluidManager.mode() == FluidRenderer.Mode.FLUID
                                ? FluidRenderer.Mode.FLUID : FluidRenderer.Mode.MESH,
                        FluidManager::setMode),
        });
        this.list.addHeader(Component.translatable("bravelin.options.header.lava"));
        this.list.addSmall(new OptionInstance<?>[] {
                distance("bravelin.options.lavaDistance", config.lavaDistance,
                        value -> config.lavaDistance = value),
                OptionInstance.createBoolean("bravelin.options.lavaLight",
                        OptionInstance.cachedConstantTooltip(
                                Component.translatable("bravelin.options.lavaLight.tooltip")),
                        config.lavaLight, enabled -> {
                            config.lavaLight = enabled;
                            // Turning the light off also clears existing fluid light in the
                            // current level; turning it on only sets the flag.
                            if (!enabled) {
                                FluidLight.clear(Minecraft.getInstance().level);
                            }
                        }),
                OptionInstance.createBoolean("bravelin.options.steamEffects",
                        OptionInstance.cachedConstantTooltip(
                                Component.translatable("bravelin.options.steamEffects.tooltip")),
                        config.steamEffects, enabled -> config.steamEffects = enabled),
        });
        this.list.addHeader(Component.translatable("bravelin.options.header.general"));
        this.list.addSmall(new OptionInstance<?>[] {
                OptionInstance.createBoolean("bravelin.options.showPerformance",
                        OptionInstance.cachedConstantTooltip(
                                Component.translatable("bravelin.options.showPerformance.tooltip")),
                        config.showPerformance, enabled -> {
                            config.showPerformance = enabled;
                            // Profiling is switched on or off at once, alongside the stored flag.
                            FluidManager.setProfiling(enabled);
                        }),
        });
        // The clear button removes fluids everywhere and then closes the screen; leaving the
        // screen runs removed(), so the current option values are saved as well.
        this.list.addBig(Button.builder(Component.translatable("bravelin.options.clearFluids"), button -> {
            FluidManager.clearEverywhere();
            onClose();
        }).build());
    }

    /**
     * Builds a distance slider. Slider steps 1..16 are stored as 16..256 blocks; a stored 40 maps
     * back to step 2 and shows as 32. The label switches to "unlimited" whenever
     * BraveLinConfig.unlimited reports it for the value.
     */
    private static OptionInstance<Integer> distance(String key, int initial, IntConsumer onChange) {
        // Stored values that are not multiples of 16 are rounded down by the integer division: a
        // stored 250 becomes step 15 and shows as 240. The codec limits stored values to 16..256.
        return new OptionInstance<>(key, OptionInstance.cachedConstantTooltip(
                Component.translatable("bravelin.options.distance.tooltip")),
                (caption, value) -> BraveLinConfig.unlimited(value)
                        ? Options.genericValueLabel(caption,
                        Component.translatable("bravelin.options.distance.unlimited"))
                        : Options.genericValueLabel(caption,
                        Component.translatable("bravelin.options.distance.blocks", value)),
                // Slider steps 1..16 map to 16..256 blocks in steps of 16.
                new OptionInstance.IntRange(1, 16).xmap(step -> step * 16,
                        value -> value / 16, true),
                Codec.intRange(16, 256), initial, onChange::accept);
    }

    @Override
    public void removed() {
        super.removed();
        // Saving after the base class's removal handling writes every in-memory edit made on this
        // screen, including edits made just before the clear button closed it.
        BraveLinConfig.save();
    }
}
