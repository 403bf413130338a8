/*
 * Builds one XmlMapper when the class loads, for reading and writing the model, and keeps two
 * custom introspectors told which bean is being processed. The mapper skips null values and reads
 * annotations through a pair of the Jackson and JAXB introspectors. It also registers a module
 * whose serializer and deserializer modifiers hand each bean description to both introspectors and
 * return the property lists unchanged. That current bean is state shared by both introspectors,
 * overwritten for each bean whose serializer or deserializer is built.
 */
package oracle.fmwplatform.envspec.builder.jackson;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.dataformat.xml.XmlAnnotationIntrospector;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import oracle.fmwplatform.envspec.builder.jackson.customizations.CustomAnnotationIntrospector;
import oracle.fmwplatform.envspec.builder.jackson.customizations.CustomJacksonAnnotationIntrospector;
import oracle.fmwplatform.envspec.builder.jackson.customizations.CustomJaxbAnnotationIntrospector;

/**
 * Holds the one XmlMapper that reads and writes the environment model.
 */
public class JacksonIOUtils {
	/**
	 * Must stay above XML_MAPPER because static fields initialize in order of declaration;
	 * createXmlMapper reads this array and would see it null if it were declared later.
	 */
	private static final CustomAnnotationIntrospector[] INTROSPECTORS = {
		new CustomJacksonAnnotationIntrospector(), new CustomJaxbAnnotationIntrospector() };
	private static final XmlMapper XML_MAPPER = createXmlMapper();

	public static XmlMapper getXmlMapper() {
		return XML_MAPPER;
	}

	private static XmlMapper createXmlMapper() {
		XmlMapper mapper = new XmlMapper();
		// As with JAXB, absent values and arrays write no element or attribute.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		// The Jackson introspector is the primary and the JAXB one the secondary, so where both
		// give an answer the Jackson annotation wins.
		mapper.setAnnotationIntrospector(XmlAnnotationIntrospector.Pair.instance(
			(CustomJacksonAnnotationIntrospector) INTROSPECTORS[0], (CustomJaxbAnnotationIntrospector) INTROSPECTORS[1]));
		// Modifiers registered last run first, so the bean is set before the XML module asks
		// the introspectors for the namespaces of its properties.
		SimpleModule module = new SimpleModule("CurrentBeanDescription");
		module.setSerializerModifier(new BeanSerializerModifier() {
			@Override
			public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription beanDesc,
					List<BeanPropertyWriter> beanProperties) {
				setCurrentBeanDesc(beanDesc);
				return beanProperties;
			}
		});
		module.setDeserializerModifier(new BeanDeserializerModifier() {
			@Override
			public List<BeanPropertyDefinition> updateProperties(DeserializationConfig config, BeanDescription beanDesc,
					List<BeanPropertyDefinition> propDefs) {
				setCurrentBeanDesc(beanDesc);
				return propDefs;
			}
		});
		mapper.registerModule(module);
		return mapper;
	}

	/**
	 * Both introspectors get the same description, so they agree on which bean is current.
	 */
	private static void setCurrentBeanDesc(BeanDescription beanDesc) {
		for (CustomAnnotationIntrospector introspector : INTROSPECTORS) {
			introspector.setCurrentBeanDesc(beanDesc);
		}
	}
}
