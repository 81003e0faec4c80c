/*
 * Holds the fluid simulation's tuning values as mutable static fields and lets a
 * whitespace-separated string of key=value pairs overwrite them, returning a formatted summary of
 * all eight values.
 */
package dev.bravelin.client.fluid;

import java.util.Locale;

/** Physics tuning knobs, changed at runtime through {@link #apply(String)}. */
public final class SimTuning {

  public static int iterations = 4;

  public static float viscosity = 0.02F;

  public static float cohesion = 0.0F;

  public static float relaxation = 0.3F;

  public static float sleepSpeed = 0.0F;

  public static float sleepDamping = 0.0F;

  public static boolean walls = true;

  public static float surfaceTension = 0.0F;

  private SimTuning() {}

  /** Applies {@code key=value} pairs like {@code iterations=8 viscosity=0.1}; returns the resulting settings. */
  public static String apply(String settings) {
    // Trimming first stops leading whitespace from producing an empty first token; a blank string
    // applies nothing and only returns the summary.
    for (String pair : settings.trim().split("\\s+")) {
      if (pair.isEmpty()) continue;
      // Limit 2 keeps any later '=' inside the value, so "viscosity=1=2" yields the value "1=2",
      // which then fails to parse.
      String[] kv = pair.split("=", 2);
      if (kv.length != 2) {
        throw new IllegalArgumentException("Expected key=value, got " + pair);
      }
      String value = kv[1];
      // Pairs apply in order, so if a later pair throws, the earlier ones stay applied.
      switch (kv[0]) {
        case "iterations" -> iterations = Integer.parseInt(value);
        case "viscosity" -> viscosity = Float.parseFloat(value);
        case "cohesion" -> cohesion = Float.parseFloat(value);
        case "relaxation" -> relaxation = Float.parseFloat(value);
        case "sleepSpeed" -> sleepSpeed = Float.parseFloat(value);
        case "sleepDamping" -> sleepDamping = Float.parseFloat(value);
        // parseBoolean never throws: any value other than "true", in any case, sets walls to
        // false.
        case "walls" -> walls = Boolean.parseBoolean(value);
        case "surfaceTension" -> surfaceTension = Float.parseFloat(value);
        default -> throw new IllegalArgumentException("Unknown tuning key " + kv[0]);
      }
    }
    return describe();
  }

  public static String describe() {
    return String.format(
        Locale.ROOT,
        "iterations=%d viscosity=%.3f cohesion=%.3f relaxation=%.3f"
            + " sleepSpeed=%.2f sleepDamping=%.2f walls=%b surfaceTension=%.2f",
        iterations,
        viscosity,
        cohesion,
        relaxation,
        sleepSpeed,
        sleepDamping,
        walls,
        surfaceTension);
  }
}
