/*
 * Names the preferences XML an activity class loads, with an optional shared-preferences name
 * taken from sharedPrefsName, else from the title string.
 */
package fennevio.lib.misc.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface PreferencesXml {
    int layoutResId();

    int titleResId() default 0;

    String sharedPrefsName() default "";
}
