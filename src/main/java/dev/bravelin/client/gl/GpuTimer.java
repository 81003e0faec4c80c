package dev.bravelin.client.gl;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.lwjgl.opengl.GL46C;

/**
 * Measures the GPU time of named sections of the mod's passes, for the performance overlay and
 * {@code /fluid stats}. Each section writes a pair of GL timestamp queries, so sections may nest
 * ({@code GL_TIME_ELAPSED} queries cannot, and read nonsense on some drivers). Results are
 * collected a few frames later without waiting on the GPU. While disabled a section is a shared
 * object that does nothing.
 */
public final class GpuTimer {
    /** Frames kept waiting for results; older ones are dropped unread. */
    private static final int MAX_PENDING = 4;
    private static final Section NONE = new Section(null, 0, 0);

    private static boolean enabled;
    private static List<Section> current = new ArrayList<>();
    private static final ArrayDeque<List<Section>> pending = new ArrayDeque<>();
    private static final IntArrayList freeQueries = new IntArrayList();
    /** Milliseconds per section name of the last frame read back. */
    private static Map<String, Float> last = Map.of();

    private GpuTimer() {
    }

    /** A timed section; closing it marks its end. */
    public static final class Section implements AutoCloseable {
        private final String name;
        private final int start;
        private final int end;

        private Section(String name, int start, int end) {
            this.name = name;
            this.start = start;
            this.end = end;
        }

        @Override
        public void close() {
            if (name != null) {
                GL46C.glQueryCounter(end, GL46C.GL_TIMESTAMP);
                current.add(this);
            }
        }
    }

    /** Switches timing on or off. Touches no GL, so it may run before a context exists. */
    public static void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            last = Map.of();
        }
    }

    /** Opens a section; use it in try-with-resources. */
    public static Section section(String name) {
        if (!enabled) {
            return NONE;
        }
        Section section = new Section(name, query(), query());
        GL46C.glQueryCounter(section.start, GL46C.GL_TIMESTAMP);
        return section;
    }

    private static int query() {
        return freeQueries.isEmpty() ? GL46C.glGenQueries() : freeQueries.popInt();
    }

    /**
     * Ends the previous frame's sections and reads back every earlier frame whose queries have
     * finished; the newest finished one becomes the reported frame.
     */
    public static void beginFrame() {
        // A frame that timed nothing (no fluid) reports nothing rather than an old frame.
        if (current.isEmpty() && pending.isEmpty()) {
            last = Map.of();
        }
        if (!current.isEmpty()) {
            pending.addLast(current);
            current = new ArrayList<>();
        }
        while (!pending.isEmpty()) {
            List<Section> frame = pending.peekFirst();
            // Timestamps finish in order, so the last section closed finishes last.
            boolean ready = GL46C.glGetQueryObjecti(frame.get(frame.size() - 1).end,
                    GL46C.GL_QUERY_RESULT_AVAILABLE) != GL46C.GL_FALSE;
            if (!ready && pending.size() <= MAX_PENDING) {
                break;
            }
            pending.removeFirst();
            Map<String, Float> times = new TreeMap<>();
            for (Section section : frame) {
                if (ready) {
                    long nanos = GL46C.glGetQueryObjecti64(section.end, GL46C.GL_QUERY_RESULT)
                            - GL46C.glGetQueryObjecti64(section.start, GL46C.GL_QUERY_RESULT);
                    times.merge(section.name, nanos / 1_000_000.0f, Float::sum);
                }
                freeQueries.add(section.start);
                freeQueries.add(section.end);
            }
            if (ready && enabled) {
                last = times;
            }
        }
    }

    /** Milliseconds of the last reported frame summed over the sections whose name starts with {@code prefix}. */
    public static float total(String prefix) {
        float sum = 0.0f;
        for (Map.Entry<String, Float> entry : last.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                sum += entry.getValue();
            }
        }
        return sum;
    }

    /** One line with the milliseconds of each section of the last reported frame. */
    public static String summary() {
        if (!enabled) {
            return "gpu timing off";
        }
        StringJoiner line = new StringJoiner(" ", "gpu ", "").setEmptyValue("gpu no frame timed yet");
        for (Map.Entry<String, Float> entry : last.entrySet()) {
            line.add(String.format(Locale.ROOT, "%s=%.2fms", entry.getKey(), entry.getValue()));
        }
        return line.toString();
    }
}
