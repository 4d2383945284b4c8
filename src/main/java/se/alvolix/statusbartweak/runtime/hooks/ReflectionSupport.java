/*
 * Reads and writes fields and calls methods by name through reflection, looking in a class and
 * then its superclasses for declared members and making each one accessible. The plain helpers
 * return null or do nothing on failure, so callers cannot tell a missing member from a null value.
 * The require variants instead throw IllegalArgumentException or IllegalStateException naming the
 * class and member. Every lookup runs again on each call; nothing is cached.
 */
package se.alvolix.statusbartweak.runtime.hooks;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ReflectionSupport {
    /**
     * Shared empty parameter-type array for the no-argument invoke overloads; getDeclaredMethod
     * given it matches only methods with no parameters.
     */
    private static final Class<?>[] NO_ARGS = new Class<?>[0];

    private ReflectionSupport() {
    }

    /**
     * Loads the class without running its static initializers; a null loader here means the
     * bootstrap loader. If that fails with a null loader, it retries with Class.forName(name),
     * which uses this class's own loader and does initialize.
     */
    public static Class<?> findClassIfExists(String className, ClassLoader classLoader) {
        if (className == null || className.isEmpty()) {
            return null;
        }

        try {
            return Class.forName(className, false, classLoader);
        } catch (Throwable ignored) {
            if (classLoader == null) {
                try {
                    return Class.forName(className);
                } catch (Throwable ignoredAgain) {
                    return null;
                }
            }
            return null;
        }
    }

    public static Class<?> requireClass(String className, ClassLoader classLoader) {
        Class<?> loadedClass = findClassIfExists(className, classLoader);
        if (loadedClass == null) {
            throw new IllegalStateException("Required class not found: " + className);
        }
        return loadedClass;
    }

    public static Object getFieldValue(Object target, String fieldName) {
        if (target == null || fieldName == null || fieldName.isEmpty()) {
            return null;
        }

        Field field = findField(target.getClass(), fieldName);
        if (field == null) {
            return null;
        }

        try {
            return field.get(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Unlike getFieldValue, a null target, an empty name or a missing field throws. Only
     * IllegalAccessException is wrapped; any other failure from get propagates.
     */
    public static Object requireFieldValue(Object target, String fieldName) {
        if (target == null) {
            throw new IllegalArgumentException("Target is null for field: " + fieldName);
        }

        Field field = requireField(target.getClass(), fieldName);
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(
                    "Required field not readable: " + target.getClass().getName() + "#" + fieldName,
                    e
            );
        }
    }

    public static Object getStaticFieldValue(Class<?> targetClass, String fieldName) {
        if (targetClass == null || fieldName == null || fieldName.isEmpty()) {
            return null;
        }

        Field field = findField(targetClass, fieldName);
        if (field == null) {
            return null;
        }

        try {
            // Passing null as the target works only for static fields; an instance field makes get
            // throw, which is caught and returned as null.
            return field.get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Falls back to defaultValue both when the field is missing and when it holds a non-Boolean
     * value.
     */
    public static boolean getBooleanField(Object target, String fieldName, boolean defaultValue) {
        Object value = getFieldValue(target, fieldName);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public static void setFieldValue(Object target, String fieldName, Object value) {
        if (target == null || fieldName == null || fieldName.isEmpty()) {
            return;
        }

        Field field = findField(target.getClass(), fieldName);
        if (field == null) {
            return;
        }

        try {
            // A value of the wrong type makes set throw, which is swallowed, so the write is
            // skipped without notice.
            field.set(target, value);
        } catch (Throwable ignored) {
        }
    }

    public static Object invokeMethod(
            Object target,
            String methodName,
            Class<?>[] parameterTypes,
            Object... args
    ) {
        if (target == null || methodName == null || methodName.isEmpty()) {
            return null;
        }

        Method method = findMethod(target.getClass(), methodName, parameterTypes);
        if (method == null) {
            return null;
        }

        try {
            // Exceptions thrown by the target method itself arrive wrapped and are swallowed too,
            // returning null as for a missing method.
            return method.invoke(target, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * No parameter types and no arguments, so only a zero-argument method of that name is found.
     */
    public static Object invokeMethod(Object target, String methodName) {
        return invokeMethod(target, methodName, NO_ARGS);
    }

    public static Object invokeStaticMethod(
            Class<?> targetClass,
            String methodName,
            Class<?>[] parameterTypes,
            Object... args
    ) {
        if (targetClass == null || methodName == null || methodName.isEmpty()) {
            return null;
        }

        Method method = findMethod(targetClass, methodName, parameterTypes);
        if (method == null) {
            return null;
        }

        try {
            return method.invoke(null, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static Object invokeStaticMethod(Class<?> targetClass, String methodName) {
        return invokeStaticMethod(targetClass, methodName, NO_ARGS);
    }

    private static Field requireField(Class<?> targetClass, String fieldName) {
        if (fieldName == null || fieldName.isEmpty()) {
            throw new IllegalArgumentException("Field name is empty");
        }

        Field field = findField(targetClass, fieldName);
        if (field == null) {
            throw new IllegalStateException(
                    "Required field not found: " + targetClass.getName() + "#" + fieldName
            );
        }
        return field;
    }

    /**
     * getDeclaredField sees private members but only those of one class, so the loop climbs
     * superclasses. The match in the most derived class wins, and interfaces are not searched.
     */
    private static Field findField(Class<?> targetClass, String fieldName) {
        Class<?> current = targetClass;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private static Method findMethod(
            Class<?> targetClass,
            String methodName,
            Class<?>[] parameterTypes
    ) {
        // Parameter types must match exactly; a subclass override is found before the superclass
        // method it overrides.
        Class<?> current = targetClass;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(methodName, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }
}
