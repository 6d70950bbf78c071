/*
 * Intercepts each JUnit test method call and skips the invocation JUnit prepared. It then calls
 * the same method on the class as defined by the loader's class loader, on an instance held in the
 * extension store. The loader is created lazily in a synchronized method, once per JVM, so only
 * the first test class's prepareGameDirectory is ever called. Exceptions thrown by the test body
 * are unwrapped so failures surface as themselves.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;

/**
 * Runs each test on the copy of the test class that the stand-in loader defines, where the mixins are applied and the mod is loaded.
 * The loader starts once per JVM, on a fresh game directory that the test class may fill first
 * through a static prepareGameDirectory(Path) method.
 */
public final class LoaderExtension implements InvocationInterceptor {
    /**
     * Keeps this extension's store entries apart from those of other extensions.
     */
    private static final ExtensionContext.Namespace NAMESPACE = ExtensionContext.Namespace.create(LoaderExtension.class);
    /**
     * Static, so every test class in the JVM shares it once it is set.
     */
    private static StandInLoader loader;

    @Override
    public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context, ExtensionContext extension) throws Throwable {
        callCopy(invocation, context, extension);
    }

    private static void callCopy(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context, ExtensionContext extension) throws Throwable {
        // JUnit's own call is skipped; only the loader's copy of the method runs.
        invocation.skip();
        ClassLoader game = loader(extension.getRequiredTestClass()).classLoader();
        Method method = context.getExecutable();
        // Initialising the class in the game loader runs its static setup there, so the test body
        // sees the mixed-in game classes.
        Method copy = Class.forName(method.getDeclaringClass().getName(), true, game).getDeclaredMethod(method.getName(), method.getParameterTypes());
        copy.setAccessible(true);
        Object instance = null;
        if (!Modifier.isStatic(method.getModifiers())) {
            Class<?> testClass = Class.forName(extension.getRequiredTestClass().getName(), true, game);
            // The store creates the instance through newInstance on first request and returns the
            // stored one after that.
            instance = extension.getStore(NAMESPACE).getOrComputeIfAbsent(testClass, LoaderExtension::newInstance);
        }
        invoke(copy, instance, context.getArguments().toArray());
    }

    /**
     * Requires a no-argument constructor; a failure is rethrown with the class name for context.
     */
    private static Object newInstance(Class<?> testClass) {
        try {
            var constructor = testClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot construct the loader's copy of " + testClass.getName(), e);
        }
    }

    private static synchronized StandInLoader loader(Class<?> testClass) throws Throwable {
        if (loader == null) {
            Path gameDir = Files.createTempDirectory("standin-game");
            try {
                // getDeclaredMethod finds only a method declared on the test class itself, not an
                // inherited one.
                Method prepare = testClass.getDeclaredMethod("prepareGameDirectory", Path.class);
                prepare.setAccessible(true);
                invoke(prepare, null, gameDir);
            } catch (NoSuchMethodException none) {
                // Nothing to prepare: the mod reads no files and keeps its config defaults.
            }
            // Started only after preparation, so any files written are in place when the loader
            // reads the directory.
            loader = StandInLoader.start(gameDir);
        }
        return loader;
    }

    private static void invoke(Method method, Object target, Object... args) throws Throwable {
        try {
            method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Rethrowing the cause lets an assertion error reach JUnit unchanged rather than
            // wrapped.
            throw e.getCause();
        }
    }
}
