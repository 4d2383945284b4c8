/*
 * Stand-in for the libxposed API's XposedInterface, which no package registry serves. It holds only
 * the members this project calls; the framework that loads the module supplies the implementation.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {
    /** Starts a hook on a method or constructor; the hook is placed by {@link HookBuilder#intercept}. */
    HookBuilder hook(Executable executable);

    void log(int priority, String tag, String msg);

    void log(int priority, String tag, String msg, Throwable tr);

    interface HookBuilder {
        HookHandle intercept(Hooker hooker);
    }

    /** A placed hook. */
    interface HookHandle {
    }

    @FunctionalInterface
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** One call of a hooked executable, passed along the hookers in turn. */
    interface Chain {
        Object getThisObject();

        List<Object> getArgs();

        Object getArg(int index);

        Executable getExecutable();

        Object proceed() throws Throwable;

        Object proceed(Object[] args) throws Throwable;
    }
}
