/*
 * Stand-in for the maker's com.ai.ipu.basic.reflect.ReflectUtil, which can't be had here: only the
 * member that this library calls.
 */
package com.ai.ipu.basic.reflect;

import java.lang.reflect.Method;

public class ReflectUtil {

    /**
     * Calls the public method of that name and argument count: a static one where target is a
     * Class, else one of target's own.
     */
    public static Object invokeMethod(Object target, String methodName, Object[] args) throws Exception {
        Class<?> clazz = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + methodName);
    }
}
