package dev.bravelin.client.fluid;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Water contact of the local player, read from probe points: a ring of four
 * points at each of six heights around the player, plus a ring and a centre
 * point at the camera. The highest wet ring gives the water height, the eye
 * ring decides swimming and the camera probes decide the underwater view.
 */
public final class WaterContact {
    /** Ring levels as fractions of the hitbox height; the eye level uses the real eye height. */
    private static final float[] LEVEL_FRACTIONS = {0.08f, 0.28f, 0.50f, 0.72f, -1f, 1f};
    /** Index of the eye level inside {@link #LEVEL_FRACTIONS} (uses real eye height). */
    private static final int EYE_LEVEL = 4;
    private static final int RING = 4;
    private static final int CAMERA_PROBES = 5;
    /**
     * 6 levels × 4 plus 5 camera probes gives 29 probes and 87 floats; results holds 32, enough
     * for one value per probe.
     */
    public static final int PROBE_COUNT = LEVEL_FRACTIONS.length * RING + CAMERA_PROBES;
    /** Added to the collider radius to get the ring radius. */
    private static final float RING_MARGIN = 0.25f;
    /** Average water coverage at which a ring counts as touching the water. */
    private static final float WET = 0.35f;
    /** Average coverage at which the eye ring counts as submerged. */
    private static final float SUBMERGED = 0.45f;

    /**
     * Filled by probes() and read by update(), so depth uses the heights from the most recent
     * probe build.
     */
    private static final float[] levelHeights = new float[LEVEL_FRACTIONS.length];
    private static final float[] results = new float[32];
    private static double waterHeight;
    private static boolean eyesInWater;
    private static boolean cameraUnderwater;

    private WaterContact() {
    }

    /** Height of the waterline above the player's feet, or 0 when dry. */
    public static double waterHeight() {
        return waterHeight;
    }

    /** Swimming eligibility: eyes below a water surface. Never camera-driven. */
    public static boolean eyesInWater() {
        return eyesInWater;
    }

    /** Whether the local camera point is below the water surface. */
    public static boolean cameraUnderwater() {
        return cameraUnderwater;
    }

    public static void reset() {
        waterHeight = 0.0;
        eyesInWater = false;
        cameraUnderwater = false;
    }

    /** Builds the probe buffer, {@code x, y, z} per probe. */
    public static float[] probes(LocalPlayer player, Vec3 camera, float colliderRadius) {
        float[] out = new float[PROBE_COUNT * 3];
        float ringRadius = colliderRadius + RING_MARGIN;
        int n = 0;
        for (int level = 0; level < LEVEL_FRACTIONS.length; level++) {
            float height = level == EYE_LEVEL ? player.getEyeHeight() : LEVEL_FRACTIONS[level] * player.getBbHeight();
            levelHeights[level] = height;
            n = ring(out, n, player.getX(), player.getY() + height, player.getZ(), ringRadius);
        }
        // Within 0.5 blocks of the eyes (squared distance 0.25) the camera ring matches the player
        // ring; otherwise it uses a fixed 0.30 radius.
        boolean cameraAtEyes = camera.distanceToSqr(player.getEyePosition()) < 0.25;
        n = ring(out, n, camera.x, camera.y, camera.z, cameraAtEyes ? ringRadius : 0.30f);
        // Probe order is levels first, then the camera ring, then the centre; update() and
        // ringAverage() index results in this order.
        put(out, n, camera.x, camera.y, camera.z);
        return out;
    }

    private static int ring(float[] out, int n, double x, double y, double z, float radius) {
        for (int k = 0; k < RING; k++) {
            // The 45° offset puts the points on the diagonals; with radius 0.55 each is about 0.39
            // off in x and z.
            double angle = Math.PI * 2.0 * k / RING + Math.PI / 4.0;
            n = put(out, n,
                    x + Math.cos(angle) * radius,
                    y,
                    z + Math.sin(angle) * radius);
        }
        return n;
    }

    private static int put(float[] out, int n, double x, double y, double z) {
        out[n * 3] = (float) x;
        out[n * 3 + 1] = (float) y;
        out[n * 3 + 2] = (float) z;
        return n + 1;
    }

    /** Folds the completed readback into depth, eyes and camera-position state. */
    public static void update(FluidDensityField field) {
        // With no finished readback, the previous state stays.
        if (!field.pollProbes(results)) {
            return;
        }
        double height = 0.0;
        for (int level = 0; level < LEVEL_FRACTIONS.length; level++) {
            if (ringAverage(level) > WET) {
                // Waterline sits 0.1 above the highest wet ring: a wet ring at 0.50 of a 1.8
                // hitbox gives 1.0.
                height = Math.max(height, levelHeights[level] + 0.1);
            }
        }
        waterHeight = height;
        eyesInWater = ringAverage(EYE_LEVEL) > SUBMERGED;
        float camera = 0.0f;
        int base = LEVEL_FRACTIONS.length * RING;
        for (int k = 0; k < CAMERA_PROBES; k++) {
            camera += results[base + k];
        }
        // Camera state averages the four camera-ring probes and the centre point.
        cameraUnderwater = camera / CAMERA_PROBES > SUBMERGED;
    }

    private static float ringAverage(int level) {
        float sum = 0.0f;
        for (int k = 0; k < RING; k++) {
            sum += results[level * RING + k];
        }
        return sum / RING;
    }
}
