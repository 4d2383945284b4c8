/*
 * Registers one hooker through the libxposed framework on every non-abstract method of a given
 * name, or on every constructor, that a class declares, returning one handle per hooked member.
 * The plain variants throw IllegalStateException when nothing matched, while the IfExists variants
 * return an empty list instead. Only members the class declares itself are considered, so methods
 * it merely inherits from a superclass are not hooked by these helpers.
 */
package se.alvolix.statusbartweak.runtime.hooks;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class XposedHookSupport {
    private XposedHookSupport() {
    }

    /**
     * Every overload with the name gets the same hooker, so the hooker must cope with each
     * signature, as the controller does by checking argument counts. Null arguments throw
     * NullPointerException before any hook is placed.
     */
    public static List<XposedInterface.HookHandle> hookAllMethods(
            XposedInterface framework,
            Class<?> targetClass,
            String methodName,
            io.github.libxposed.api.XposedInterface.Hooker hooker
    ) {
        Objects.requireNonNull(framework, "framework");
        Objects.requireNonNull(targetClass, "type");
        Objects.requireNonNull(methodName, "methodName");
        Objects.requireNonNull(hooker, "hooker");

        List<XposedInterface.HookHandle> handles = new ArrayList<>();
        for (Method method : targetClass.getDeclaredMethods()) {
            // Abstract methods have no body to intercept, so they are skipped; a class that
            // declares only abstract methods of that name reaches the exception below.
            if (!methodName.equals(method.getName()) || Modifier.isAbstract(method.getModifiers())) {
                continue;
            }
            method.setAccessible(true);
            handles.add(framework.hook(method).intercept(hooker));
        }

        if (handles.isEmpty()) {
            throw new IllegalStateException(
                    "No methods matched hook target: " + targetClass.getName() + "#" + methodName
            );
        }

        return handles;
    }

    /**
     * Same loop as hookAllMethods, but a name the class does not declare yields an empty list
     * instead of an exception, so a caller can ask for hooks a class may lack.
     */
    public static List<XposedInterface.HookHandle> hookAllMethodsIfExists(
            XposedInterface framework,
            Class<?> targetClass,
            String methodName,
            io.github.libxposed.api.XposedInterface.Hooker hooker
    ) {
        Objects.requireNonNull(framework, "framework");
        Objects.requireNonNull(targetClass, "type");
        Objects.requireNonNull(methodName, "methodName");
        Objects.requireNonNull(hooker, "hooker");

        List<XposedInterface.HookHandle> handles = new ArrayList<>();
        for (Method method : targetClass.getDeclaredMethods()) {
            if (!methodName.equals(method.getName()) || Modifier.isAbstract(method.getModifiers())) {
                continue;
            }
            method.setAccessible(true);
            handles.add(framework.hook(method).intercept(hooker));
        }
        return handles;
    }

    public static List<XposedInterface.HookHandle> hookAllConstructors(
            XposedInterface framework,
            Class<?> targetClass,
            io.github.libxposed.api.XposedInterface.Hooker hooker
    ) {
        Objects.requireNonNull(framework, "framework");
        Objects.requireNonNull(targetClass, "type");
        Objects.requireNonNull(hooker, "hooker");

        List<XposedInterface.HookHandle> handles = new ArrayList<>();
        // Each declared constructor is hooked, whatever its visibility.
        for (Constructor<?> constructor : targetClass.getDeclaredConstructors()) {
            constructor.setAccessible(true);
            handles.add(framework.hook(constructor).intercept(hooker));
        }

        if (handles.isEmpty()) {
            throw new IllegalStateException(
                    "No constructors matched hook target: " + targetClass.getName()
            );
        }

        return handles;
    }

    /**
     * Returns an empty list instead of throwing when getDeclaredConstructors is empty, as it is
     * for an interface.
     */
    public static List<XposedInterface.HookHandle> hookAllConstructorsIfExists(
            XposedInterface framework,
            Class<?> targetClass,
            io.github.libxposed.api.XposedInterface.Hooker hooker
    ) {
        Objects.requireNonNull(framework, "framework");
        Objects.requireNonNull(targetClass, "type");
        Objects.requireNonNull(hooker, "hooker");

        List<XposedInterface.HookHandle> handles = new ArrayList<>();
        for (Constructor<?> constructor : targetClass.getDeclaredConstructors()) {
            constructor.setAccessible(true);
            handles.add(framework.hook(constructor).intercept(hooker));
        }
        return handles;
    }
}
