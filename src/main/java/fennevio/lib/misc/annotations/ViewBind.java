/*
 * Binds a field to the view with viewId. Setting clickable, or the view being a Button, makes the
 * activity its click listener.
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
public @interface ViewBind {
    int viewId();

    boolean clickable() default false;
}
