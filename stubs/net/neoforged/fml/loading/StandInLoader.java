// Stand-in for NeoForge's mod loader, written from this project's callers.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import net.neoforged.bus.api.IEventBus;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

/**
 * Loads the mods on the classpath the way NeoForge does for this project: Mixin applies the mixin
 * configs their neoforge.mods.toml files name, the game's classes are defined by a child-first
 * loader that runs them through Mixin, the @Mod classes are constructed and their configs read from
 * the game directory, and the @EventBusSubscriber classes are registered on NeoForge.EVENT_BUS.
 */
public final class StandInLoader {
    /** The JUnit helper must stay with JUnit in the parent: it hands test calls to the game loader. */
    private static final String TEST_HELPER = "com.example.coppergolemsmartsorter.LoaderExtension";
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    private static StandInLoader instance;
    private static Exception failure;

    private final GameClassLoader classLoader;

    private StandInLoader(GameClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /** Boots Mixin (once per JVM), builds the game class loader, constructs the mods on gameDir, fills their configs, registers their game-bus subscribers. One loader per JVM: a second call returns the first. */
    public static synchronized StandInLoader start(Path gameDir) throws Exception {
        if (instance != null) {
            return instance;
        }
        if (failure != null) {
            throw new IllegalStateException("the stand-in loader already failed to start", failure);
        }
        try {
            instance = load(gameDir);
            return instance;
        } catch (Exception e) {
            failure = e;
            throw e;
        }
    }

    public ClassLoader classLoader() {
        return classLoader;
    }

    /** Calls the public static `run(String[])` of the copy of className this loader defines (used by the example's main). */
    public void run(String className, String[] args) throws Exception {
        Method run = Class.forName(className, true, classLoader).getMethod("run", String[].class);
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
        try {
            invoke(run, null, (Object) args);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    private static StandInLoader load(Path gameDir) throws Exception {
        ClassLoader parent = StandInLoader.class.getClassLoader();
        GameClassLoader loader = new GameClassLoader(parent, TEST_HELPER);
        StandInMixinService.gameLoader = loader;
        // The bus logs through log4j-api, which has no backend here: use its simple logger quietly.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
        MixinBootstrap.init();
        // The game logic here runs as a dedicated server would; without a side Mixin warns and skips sided lists.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);

        Set<String> declaredMods = new TreeSet<>();
        for (URL url : Collections.list(parent.getResources("META-INF/neoforge.mods.toml"))) {
            Config toml;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                toml = new TomlParser().parse(reader);
            }
            for (Config mod : toml.<List<Config>>getOrElse("mods", List.of())) {
                declaredMods.add(mod.get("modId"));
            }
            for (Config mixins : toml.<List<Config>>getOrElse("mixins", List.of())) {
                String config = mixins.get("config");
                if (loader.getResource(config) == null) {
                    throw new IllegalStateException(url + " names mixin config " + config + ", which is not on the classpath");
                }
                Mixins.addConfiguration(config);
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        loader.transformer = ((StandInMixinService) MixinService.getService()).transformer();

        Map<String, String> mods = new TreeMap<>();
        Set<String> subscribers = new TreeSet<>();
        for (URL url : Collections.list(parent.getResources(""))) {
            // Only classpath directories are scanned here; NeoForge also finds mods in jars.
            if ("file".equals(url.getProtocol())) {
                scan(Path.of(url.toURI()), mods, subscribers);
            }
        }

        for (Map.Entry<String, String> mod : mods.entrySet()) {
            if (!declaredMods.contains(mod.getValue())) {
                System.err.println("[StandInLoader] @Mod(\"" + mod.getValue() + "\") on " + mod.getKey() + " is not declared in any neoforge.mods.toml");
            }
            constructMod(loader, Class.forName(mod.getKey(), true, loader), mod.getValue(), gameDir);
        }
        IEventBus bus = (IEventBus) Class.forName("net.neoforged.neoforge.common.NeoForge", true, loader).getField("EVENT_BUS").get(null);
        for (String subscriber : subscribers) {
            bus.register(Class.forName(subscriber, true, loader));
        }
        return new StandInLoader(loader);
    }

    /** Finds @Mod and game-bus @EventBusSubscriber classes by reading class files, never loading them. */
    private static void scan(Path root, Map<String, String> mods, Set<String> subscribers) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(file -> file.toString().endsWith(".class")).toList();
        }
        for (Path file : files) {
            ClassScan scan = new ClassScan();
            new ClassReader(Files.readAllBytes(file)).accept(scan, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            if (scan.modId != null) {
                mods.put(scan.className, scan.modId);
            }
            if ("GAME".equals(scan.bus)) {
                subscribers.add(scan.className);
            }
        }
    }

    private static final class ClassScan extends ClassVisitor {
        String className;
        String modId;
        /** Null unless the class is an @EventBusSubscriber; GAME when the bus is absent. */
        String bus;

        ClassScan() {
            super(Opcodes.ASM9);
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            className = name.replace('/', '.');
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            if (MOD.equals(descriptor)) {
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        if ("value".equals(name)) {
                            modId = (String) value;
                        }
                    }
                };
            }
            if (SUBSCRIBER.equals(descriptor)) {
                bus = "GAME";
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitEnum(String name, String enumDescriptor, String value) {
                        if ("bus".equals(name)) {
                            bus = value;
                        }
                    }
                };
            }
            return null;
        }
    }

    /** Constructs the mod with its ModContainer, then fills the configs it registered from the game directory. */
    private static void constructMod(ClassLoader loader, Class<?> modClass, String modId, Path gameDir) throws Exception {
        Class<?> containerClass = Class.forName("net.neoforged.fml.ModContainer", true, loader);
        Object container = containerClass.getConstructor(String.class).newInstance(modId);
        // Only a constructor taking exactly a ModContainer is found here; NeoForge also accepts
        // ones taking the mod bus or the Dist.
        Constructor<?> constructor = modClass.getDeclaredConstructor(containerClass);
        constructor.setAccessible(true);
        try {
            constructor.newInstance(container);
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        }

        Method fileName = Class.forName("net.neoforged.fml.config.ModConfig$Type", true, loader).getMethod("fileName", String.class);
        Map<?, ?> configs = (Map<?, ?>) containerClass.getMethod("getConfigs").invoke(container);
        for (Map.Entry<?, ?> config : configs.entrySet()) {
            Path file = gameDir.resolve("config").resolve((String) fileName.invoke(config.getKey(), modId));
            // A missing file leaves the spec unfilled here; NeoForge would write one with the
            // defaults.
            if (Files.isRegularFile(file)) {
                UnmodifiableConfig values;
                try (Reader reader = Files.newBufferedReader(file)) {
                    values = new TomlParser().parse(reader);
                }
                Object spec = config.getValue();
                invoke(spec.getClass().getMethod("acceptConfig", UnmodifiableConfig.class), spec, values);
            }
        }
    }

    private static void invoke(Method method, Object target, Object... args) throws Exception {
        try {
            method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        }
    }

    private static Exception unwrap(InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof Error error) {
            throw error;
        }
        return cause instanceof Exception exception ? exception : e;
    }
}
