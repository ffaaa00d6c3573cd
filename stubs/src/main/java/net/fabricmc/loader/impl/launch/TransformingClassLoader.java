// Stand-in for Fabric Loader's class loader: defines game, stand-in and mod classes from the bytes sponge-mixin transformed.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * A class outside the parent-first prefixes is read from the parent's resources, run through mixin
 * and defined with no code source; a class file that is missing or cannot be read gives
 * ClassNotFoundException.
 */
public class TransformingClassLoader extends ClassLoader {
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
            "org.objectweb.", "com.google.", "org.slf4j.", "it.unimi.", "org.joml.", "org.junit.", "org.opentest4j.",
            "net.fabricmc.loader.impl.launch."};
    static TransformingClassLoader current;

    private final IMixinTransformer transformer;

    public TransformingClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("standin", parent);
        this.transformer = transformer;
        current = this;
    }

    static byte[] readClassBytes(String name) {
        try (InputStream in = TransformingClassLoader.class.getClassLoader()
                .getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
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
                byte[] bytes = readClassBytes(name);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                bytes = transformer.transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }
}
