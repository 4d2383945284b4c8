/*
 * Stand-in for the Xposed framework that loads the module (modern libxposed API), which no package
 * registry serves. It records each hook a module places, and runs a call through the hooks of the
 * called method or constructor in the order they were placed, the last link calling the original by
 * reflection. No JVM here intercepts calls, so a host stand-in makes its hooked calls through call().
 * log writes to Android's log.
 */
package xposed.standin;

import android.util.Log;

import io.github.libxposed.api.XposedInterface;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class StandInFramework implements XposedInterface {
    /** One placed hook: the hooked method or constructor and its hooker. */
    public record Hook(Executable executable, Hooker hooker) {
    }

    private final List<Hook> hooks = new ArrayList<>();

    @Override
    public HookBuilder hook(Executable executable) {
        return hooker -> {
            hooks.add(new Hook(executable, hooker));
            return new HookHandle() {
            };
        };
    }

    @Override
    public void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    @Override
    public void log(int priority, String tag, String msg, Throwable tr) {
        Log.println(priority, tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    /** Every hook placed so far, in placing order. */
    public List<Hook> hooks() {
        return new ArrayList<>(hooks);
    }

    /**
     * Runs a call of a method (on thisObject, null for a static one) or of a constructor (thisObject
     * ignored; the new object is the result) through its hooks, and returns what the first hooker,
     * or the original when there is none, returns.
     */
    public Object call(Executable executable, Object thisObject, Object... args) throws Throwable {
        List<Hooker> hookers = new ArrayList<>();
        for (Hook hook : hooks) {
            if (hook.executable().equals(executable)) {
                hookers.add(hook.hooker());
            }
        }
        executable.setAccessible(true);
        return new CallChain(new CallState(executable, hookers, thisObject), 0, args).proceed();
    }

    /**
     * Calls the method of that name that takes these arguments, declared on the object's class or
     * else on the nearest superclass that declares one.
     */
    public Object callMethod(Object thisObject, String methodName, Object... args) throws Throwable {
        for (Class<?> type = thisObject.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && accepts(method, args)) {
                    return call(method, thisObject, args);
                }
            }
        }
        throw new NoSuchMethodException(thisObject.getClass().getName() + "#" + methodName);
    }

    /** Creates an object through the hooks of the constructor that takes these arguments. */
    @SuppressWarnings("unchecked")
    public <T> T construct(Class<T> type, Object... args) throws Throwable {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (accepts(constructor, args)) {
                return (T) call(constructor, null, args);
            }
        }
        throw new NoSuchMethodException(type.getName() + ".<init>");
    }

    private static boolean accepts(Executable executable, Object[] args) {
        Class<?>[] types = executable.getParameterTypes();
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> type = MethodType.methodType(types[i]).wrap().returnType();
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /** What every link of one call shares; a constructor's object exists once the original ran. */
    private static final class CallState {
        final Executable executable;
        final List<Hooker> hookers;
        Object thisObject;

        CallState(Executable executable, List<Hooker> hookers, Object thisObject) {
            this.executable = executable;
            this.hookers = hookers;
            this.thisObject = executable instanceof Constructor ? null : thisObject;
        }
    }

    /** The call as seen by the hooker at index; proceeding hands it on to the next one. */
    private static final class CallChain implements Chain {
        private final CallState state;
        private final int index;
        private final Object[] args;

        CallChain(CallState state, int index, Object[] args) {
            this.state = state;
            this.index = index;
            this.args = args;
        }

        @Override
        public Object getThisObject() {
            return state.thisObject;
        }

        @Override
        public List<Object> getArgs() {
            return Arrays.asList(args);
        }

        @Override
        public Object getArg(int index) {
            return args[index];
        }

        @Override
        public Executable getExecutable() {
            return state.executable;
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] newArgs) throws Throwable {
            if (index < state.hookers.size()) {
                return state.hookers.get(index).intercept(new CallChain(state, index + 1, newArgs));
            }
            try {
                if (state.executable instanceof Constructor<?> constructor) {
                    state.thisObject = constructor.newInstance(newArgs);
                    return state.thisObject;
                }
                return ((Method) state.executable).invoke(state.thisObject, newArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
