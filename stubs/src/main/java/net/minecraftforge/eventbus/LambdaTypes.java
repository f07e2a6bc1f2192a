// Stand-in for Forge LambdaTypes: members this mod calls, plain behaviour.
package net.minecraftforge.eventbus;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import net.minecraftforge.eventbus.api.Event;

/**
 * Finds the event class of a listener lambda or method reference, as Forge does with TypeTools: the lambda's
 * generated class calls its implementation method through a constant-pool method reference, whose last
 * parameter (or declaring class, for an unbound no-argument reference) is the event type.
 */
final class LambdaTypes {
    private static final class Mirror {
        @SuppressWarnings("unused") boolean override;
    }

    private LambdaTypes() {}

    static Class<?> eventType(Object lambda) {
        Class<?> cls = lambda.getClass();
        for (Method m : cls.getDeclaredMethods())
            if (m.getName().equals("accept") && !m.isBridge() && !m.isSynthetic() && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) return m.getParameterTypes()[0];
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field f = unsafeClass.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            Object unsafe = f.get(null);
            Method putBoolean = unsafeClass.getMethod("putBoolean", Object.class, long.class, boolean.class);
            long override = (long) unsafeClass.getMethod("objectFieldOffset", Field.class)
                    .invoke(unsafe, Mirror.class.getDeclaredField("override"));
            Method getPool = Class.class.getDeclaredMethod("getConstantPool");
            putBoolean.invoke(unsafe, getPool, override, true);
            Object pool = getPool.invoke(cls);
            Method size = pool.getClass().getMethod("getSize");
            Method at = pool.getClass().getMethod("getMethodAtIfLoaded", int.class);
            putBoolean.invoke(unsafe, size, override, true);
            putBoolean.invoke(unsafe, at, override, true);
            for (int i = (int) size.invoke(pool) - 1; i > 0; i--) {
                Object member;
                try {
                    member = at.invoke(pool, i);
                } catch (InvocationTargetException notAMethod) {
                    continue;
                }
                if (!(member instanceof Method m) || m.getDeclaringClass() == cls || m.getDeclaringClass() == Object.class) continue;
                Class<?>[] params = m.getParameterTypes();
                Class<?> type = params.length == 0 && !Modifier.isStatic(m.getModifiers()) ? m.getDeclaringClass() : params[params.length - 1];
                if (Event.class.isAssignableFrom(type)) return type;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("Cannot find the event type of listener " + lambda, e);
        }
        throw new IllegalStateException("Cannot find the event type of listener " + lambda);
    }
}
