/*
 * Provides the callback base and per-call state for method hooks. Subclasses override the
 * protected before/after hooks, which callers reach through the final before() and after(). Unhook
 * wraps the action that removes a hook. MethodHookParam carries the target, receiver, arguments,
 * the result or throwable, and per-call extras.
 */
package top.pribenix.lumacurve.refactor.hooking;

import java.lang.reflect.Member;
import java.util.HashMap;
import java.util.Map;

public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}
    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    public final void before(MethodHookParam param) throws Throwable { beforeHookedMethod(param); }
    public final void after(MethodHookParam param) throws Throwable { afterHookedMethod(param); }

    public static final class Unhook {
        private Runnable remove;
        public Unhook(Runnable remove) { this.remove = remove; }
        /**
         * Synchronized and nulling the action make it run at most once; if run() throws, the
         * action stays set and a later call tries again.
         */
        public synchronized void unhook() {
            if (remove != null) {
                remove.run();
                remove = null;
            }
        }
    }

    public static final class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;

        /**
         * The setters keep result and throwable exclusive; setting one clears the other.
         */
        private Object result;
        private Throwable throwable;
        private boolean early;
        /**
         * Extras let a before call pass values to the after call of the same invocation.
         */
        private final Map<String, Object> extras = new HashMap<String, Object>();

        public boolean hasThrowable() { return throwable != null; }
        public Throwable getThrowable() { return throwable; }
        public Object getResult() { return result; }

        public void setResult(Object value) {
            result = value;
            throwable = null;
            // setResult and setThrowable raise the early flag that returnEarly() reports, while
            // outcome() records the real outcome and clears it.
            early = true;
        }

        public void setThrowable(Throwable value) {
            throwable = value;
            result = null;
            early = true;
        }

        public boolean returnEarly() { return early; }

        public void outcome(Object value, Throwable failure) {
            result = value;
            throwable = failure;
            early = false;
        }

        public void setObjectExtra(String key, Object value) { extras.put(key, value); }
        public Object getObjectExtra(String key) { return extras.get(key); }
    }
}
