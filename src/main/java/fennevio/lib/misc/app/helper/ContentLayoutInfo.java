/*
 * Holds, for one class in an activity hierarchy, its ContentLayout annotation and, only when the
 * class is annotated, the public setContentView(int) used to apply it. An unannotated class leaves
 * both null.
 */
package fennevio.lib.misc.app.helper;

import fennevio.lib.misc.annotations.ContentLayout;

import java.lang.reflect.Method;

final class ContentLayoutInfo {

	final Class targetClass;
	final ContentLayout annotation;
	final Method setContentViewMethod;

	ContentLayoutInfo(final Class targetClass) {
		this.targetClass = targetClass;
		this.annotation = (ContentLayout) targetClass.getAnnotation(ContentLayout.class);
		Method setContentViewMethod = null;
		if (this.annotation != null) {
			try {
                // getMethod also finds inherited public methods, so for Activity subclasses the
                // framework's setContentView(int) satisfies it.
                setContentViewMethod = targetClass.getMethod("setContentView", Integer.TYPE);
                setContentViewMethod.setAccessible(true);
            }catch (NoSuchMethodException e) {
				throw new RuntimeException("Can't find setContentView form " + targetClass.getName());
		}
		}
		this.setContentViewMethod = setContentViewMethod;
	}
}
