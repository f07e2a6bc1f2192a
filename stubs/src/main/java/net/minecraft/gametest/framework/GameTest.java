// Stand-in for Minecraft net.minecraft.gametest.framework.GameTest: members this mod calls, plain behaviour.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a static test method; template name, timeout in ticks and batch name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    int m_177042_() default 100;

    String m_177043_() default "defaultBatch";

    String m_177046_() default "";
}
