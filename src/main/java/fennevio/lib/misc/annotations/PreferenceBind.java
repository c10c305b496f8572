/*
 * Binds a field to the preference keyed by the string resource key. required makes an absent
 * preference fail the binding, and the flags attach the activity as listener.
 */
package fennevio.lib.misc.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface PreferenceBind {
    int key();

    boolean required() default true;

    boolean clickListener() default false;

    boolean changeListener() default false;
}
