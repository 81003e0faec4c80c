// Stand-in for the game's OptionInstance (net.minecraft.client), written from the mod's callers.
package net.minecraft.client;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * One setting: a caption, a set of allowed values, the current value and what to do when it
 * changes. Its widget shows "caption: value" and can be set from text or pressed to cycle.
 */
public class OptionInstance<T> {
    private static final ValueSet<Boolean> BOOLEAN_VALUES = new ValueSet<>() {
        @Override
        public Boolean normalize(Boolean value) {
            return value;
        }

        @Override
        public Boolean parse(String text) {
            return switch (text.toLowerCase(java.util.Locale.ROOT)) {
                case "true", "on" -> true;
                case "false", "off" -> false;
                default -> null;
            };
        }

        @Override
        public Boolean next(Boolean value) {
            return !value;
        }
    };

    private final String key;
    private final Component caption;
    private final TooltipSupplier<T> tooltip;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String key, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
                          ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        this.key = key;
        this.caption = Component.translatable(key);
        this.tooltip = tooltip;
        this.toString = toString;
        this.values = values;
        this.onValueUpdate = onValueUpdate;
        this.value = values.normalize(initialValue);
    }

    /** The codec is how the value is written to a file; the stand-in keeps it for that only. */
    public OptionInstance(String key, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
                          ValueSet<T> values, Codec<T> codec, T initialValue, Consumer<T> onValueUpdate) {
        this(key, tooltip, toString, values, initialValue, onValueUpdate);
    }

    public static <T> TooltipSupplier<T> cachedConstantTooltip(Component tooltip) {
        return value -> tooltip;
    }

    public static OptionInstance<Boolean> createBoolean(String key, TooltipSupplier<Boolean> tooltip,
                                                        boolean initialValue, Consumer<Boolean> onValueUpdate) {
        return new OptionInstance<>(key, tooltip,
            (caption, value) -> Options.genericValueLabel(caption, Component.literal(value ? "ON" : "OFF")),
            BOOLEAN_VALUES, initialValue, onValueUpdate);
    }

    public T get() {
        return value;
    }

    /** Sets the nearest allowed value and reports it when it differs from the current one. */
    public void set(T newValue) {
        T normalized = values.normalize(newValue);
        if (!Objects.equals(normalized, value)) {
            value = normalized;
            onValueUpdate.accept(normalized);
        }
    }

    /** Sets the value written as text; false when the text names no allowed value. */
    public boolean setFromText(String text) {
        T parsed = values.parse(text.trim());
        if (parsed == null) {
            return false;
        }
        set(parsed);
        return true;
    }

    public String key() {
        return key;
    }

    public Component caption() {
        return caption;
    }

    public Component label() {
        return toString.toString(caption, value);
    }

    public Component tooltip() {
        return tooltip.apply(value);
    }

    /** A widget showing this option; pressing it moves to the next value where there is one. */
    public AbstractWidget createButton() {
        return new AbstractWidget(label()) {
            @Override
            public void onPress() {
                set(values.next(value));
                setMessage(label());
            }

            @Override
            public Component caption() {
                return caption;
            }

            @Override
            public boolean setValue(String text) {
                boolean ok = setFromText(text);
                setMessage(label());
                return ok;
            }
        };
    }

    @FunctionalInterface
    public interface TooltipSupplier<T> {
        Component apply(T value);
    }

    @FunctionalInterface
    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    /** The values an option allows. */
    public interface ValueSet<T> {
        /** The allowed value nearest to the given one. */
        T normalize(T value);

        /** The allowed value written as this text, or null. */
        T parse(String text);

        /** The value a press moves to. */
        default T next(T value) {
            return value;
        }
    }

    /** A fixed list of values, cycled in order. */
    public record Enum<T>(List<T> values, Codec<T> codec) implements ValueSet<T> {
        @Override
        public T normalize(T value) {
            return values.contains(value) ? value : values.get(0);
        }

        @Override
        public T parse(String text) {
            return values.stream().filter(v -> String.valueOf(v).equalsIgnoreCase(text)).findFirst().orElse(null);
        }

        @Override
        public T next(T value) {
            return values.get((values.indexOf(value) + 1) % values.size());
        }
    }

    /** Whole slider steps from min to max. */
    public record IntRange(int minInclusive, int maxInclusive) implements ValueSet<Integer> {
        @Override
        public Integer normalize(Integer value) {
            return Math.clamp(value, minInclusive, maxInclusive);
        }

        @Override
        public Integer parse(String text) {
            try {
                int step = Integer.parseInt(text);
                return step >= minInclusive && step <= maxInclusive ? step : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /**
         * Shows each step as a value of another kind, e.g. step 2 as 32 blocks. A value between
         * steps goes to the step it rounds down to. The flag says whether a drag applies at once;
         * the stand-in applies every change at once.
         */
        public <R> ValueSet<R> xmap(IntFunction<R> toValue, ToIntFunction<R> toStep, boolean applyWhileDragging) {
            IntRange steps = this;
            return new ValueSet<>() {
                @Override
                public R normalize(R value) {
                    return toValue.apply(steps.normalize(toStep.applyAsInt(value)));
                }

                @Override
                public R parse(String text) {
                    for (int step = minInclusive; step <= maxInclusive; step++) {
                        if (String.valueOf(toValue.apply(step)).equals(text)) {
                            return toValue.apply(step);
                        }
                    }
                    return null;
                }
            };
        }
    }
}
