/*
 * Names the layout resource that ActivityHelper.applyContentLayout sets as content view for the
 * annotated activity class during onCreate.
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
public @interface ContentLayout {
    int layoutResId();
}
