/*
 * Calls a named public no-argument method on a target object through reflection and returns its
 * result. Failures in lookup or invocation propagate as exceptions.
 */
package com.zallebex.extensionsframe8;

public final class Reflection8 {

    public static class MethodBuilder {
        private final Object mTarget;
        private final String mMethodName;

        public MethodBuilder(Object target, String methodName) {
            mTarget = target;
            mMethodName = methodName;
        }

        public Object execute() throws Exception {
            return mTarget.getClass().getMethod(mMethodName).invoke(mTarget);
        }
    }
}
