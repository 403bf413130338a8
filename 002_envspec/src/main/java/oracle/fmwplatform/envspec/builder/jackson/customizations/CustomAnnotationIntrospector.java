package oracle.fmwplatform.envspec.builder.jackson.customizations;

import com.fasterxml.jackson.databind.BeanDescription;

/**
 * An introspector whose namespace rules depend on the bean whose serializer or deserializer is
 * being built; JacksonIOUtils sets that bean before the properties are introspected.
 */
public interface CustomAnnotationIntrospector {
	BeanDescription getCurrentBeanDesc();

	/**
	 * Set once for each bean, before its properties are introspected; the value then stays until
	 * the next bean is set.
	 */
	void setCurrentBeanDesc(BeanDescription currentBeanDesc);
}
