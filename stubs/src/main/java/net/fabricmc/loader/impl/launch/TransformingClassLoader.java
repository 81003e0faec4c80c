// Stand-in for Fabric Loader's knot class loader (net.fabricmc.loader.impl.launch).
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Child-first: game and mod classes are read from the class path, passed through the mixin transformer and
 * defined here. Libraries and this launcher come from the parent, so each exists once.
 */
final class TransformingClassLoader extends ClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    private static final List<String> PARENT_FIRST = List.of(
            "java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.spongepowered.", "org.objectweb.asm.", "com.llamalad7.mixinextras.",
            "org.lwjgl.", "org.slf4j.", "com.google.gson.", "io.netty.", "it.unimi.dsi.fastutil.", "org.joml.",
            "org.jspecify.", "net.fabricmc.loader.");

    private final ClassLoader source;
    private volatile IMixinTransformer transformer;

    TransformingClassLoader(ClassLoader parent) {
        super("mixin-transforming", parent);
        this.source = parent;
    }

    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return super.loadClass(name, resolve);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                c = findClass(name);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        IMixinTransformer t = transformer;
        if (t == null) {
            throw new ClassNotFoundException(name + " (mixin transformer not installed yet)");
        }
        // Only Mixin runs on these bytes; Fabric's Knot first strips members marked for the other
        // environment and applies access wideners.
        byte[] bytes = t.transformClassBytes(name, name, readRaw(name));
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        // The class is defined without a protection domain, so it has no code source, unlike Knot,
        // which gives each class the code source of its jar.
        return defineClass(name, bytes, 0, bytes.length);
    }

    boolean exists(String name) {
        return source.getResource(name.replace('.', '/') + ".class") != null;
    }

    /** The class's bytes as on the class path, or null. */
    byte[] readRaw(String name) {
        try (InputStream in = source.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
