package dev.bravelin.client.gl;

/**
 * The OpenGL context version the game's backend asked for, recorded while the mod swaps in its own
 * 4.6 request, so the context can fall back to it when 4.6 is refused.
 */
public final class GlContextVersion {
    // 3.3 is what the game asks for; it stands until the backend's own values are recorded.
    private static int major = 3;
    private static int minor = 3;

    private GlContextVersion() {
    }

    /** Records the version the backend requested. */
    public static void recordVanilla(int major, int minor) {
        GlContextVersion.major = major;
        GlContextVersion.minor = minor;
    }

    /** The recorded major version, 3 until one is recorded. */
    public static int vanillaMajor() {
        return major;
    }

    /** The recorded minor version, 3 until one is recorded. */
    public static int vanillaMinor() {
        return minor;
    }
}
