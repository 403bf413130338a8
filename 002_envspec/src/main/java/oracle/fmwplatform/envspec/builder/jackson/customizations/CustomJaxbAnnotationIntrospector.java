package oracle.fmwplatform.envspec.builder.jackson.customizations;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchema;

public class CustomJaxbAnnotationIntrospector extends JaxbAnnotationIntrospector implements CustomAnnotationIntrospector {
	private static final long serialVersionUID = 1L;
	private  BeanDescription currentBeanDesc = null;
	
	public CustomJaxbAnnotationIntrospector() {
		super(TypeFactory.defaultInstance());
	}
	
	@Override
	public String findNamespace(MapperConfig<?> config, Annotated ann) {
		
	    String namespace = super.findNamespace(config, ann);
	    // Attributes keep the superclass namespace; only non-attribute members take the package
	    // namespace.
	    if(!isAttribute(ann) && currentBeanDesc != null && (namespace == null || namespace.isEmpty())){
	    	// look for defining namespace on XmlSchema annotation on package property.
		    Package packageInst = currentBeanDesc.getBeanClass().getPackage();
		    XmlSchema schemaAnnotation = packageInst.getAnnotation(XmlSchema.class);
		    // As in the Jackson variant, only a member with no namespace of its own takes the
		    // package namespace, and only when the package names one.
		    if(schemaAnnotation != null && !schemaAnnotation.namespace().isEmpty()) {
		       namespace = schemaAnnotation.namespace();
		    }
	    }
	    return namespace;
	}

	@Override
	public BeanDescription getCurrentBeanDesc() {
		return currentBeanDesc;
	}

	private boolean isAttribute(Annotated ann){
		return ann.getAnnotation(XmlAttribute.class)!= null;
	}
	
	@Override
	public void setCurrentBeanDesc(BeanDescription currentBeanDesc) {
		this.currentBeanDesc = currentBeanDesc;
	}	
}
