// Stand-in for NeoForge's mod loader, written from this project's callers.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Child-first loader for the game: every class whose file lies in a classpath directory (the
 * stand-ins, the mod, the example, the tests) is defined here, after Mixin has transformed it.
 * Jars (JDK, Mixin, ASM, the bus, night-config, JUnit, ...) and this loader's own package come
 * from the parent. Not parallel capable: loading locks the whole loader, so Mixin's transformer
 * sees one class at a time.
 */
final class GameClassLoader extends ClassLoader {
    private final String[] parentOnly;
    volatile IMixinTransformer transformer;

    GameClassLoader(ClassLoader parent, String... parentOnly) {
        super("standin-game", parent);
        this.parentOnly = parentOnly;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = gameClassBytes(name);
                if (bytes == null) {
                    return super.loadClass(name, resolve);
                }
                bytes = transformer.transformClassBytes(name, name, bytes);
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    /** The class file's bytes if this loader defines the class, else null. */
    private byte[] gameClassBytes(String name) {
        if (name.startsWith(StandInLoader.class.getPackageName() + ".")) {
            return null;
        }
        for (String kept : parentOnly) {
            if (name.equals(kept) || name.startsWith(kept + "$")) {
                return null;
            }
        }
        URL url = getParent().getResource(name.replace('.', '/') + ".class");
        if (url == null || !"file".equals(url.getProtocol())) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + url, e);
        }
    }
}
