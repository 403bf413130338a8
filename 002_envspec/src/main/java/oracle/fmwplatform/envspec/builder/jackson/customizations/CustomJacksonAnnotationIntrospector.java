/*
 * Supplies XML namespaces for Jackson's XML annotation handling, letting a member with no
 * namespace inherit the one named on the root element annotation of the bean currently being
 * handled. That bean description is per-instance state set through setCurrentBeanDesc. Until it is
 * set to non-null, findNamespace returns exactly what the parent introspector finds.
 */
package oracle.fmwplatform.envspec.builder.jackson.customizations;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.util.Annotations;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlAnnotationIntrospector;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

public class CustomJacksonAnnotationIntrospector extends JacksonXmlAnnotationIntrospector implements  CustomAnnotationIntrospector{
	private static final long serialVersionUID = 1L;
	private  BeanDescription currentBeanDesc = null;
    
    @Override
    public String findNamespace(MapperConfig<?> config, Annotated ann) {
    	String namespace = super.findNamespace(config, ann);
    	if(currentBeanDesc != null){
    		Annotations classAnnotations = currentBeanDesc.getClassAnnotations();
    		JacksonXmlRootElement xmlRootElement = classAnnotations.get(JacksonXmlRootElement.class);
    		if(xmlRootElement != null) {
    			String parentNamespace = xmlRootElement.namespace();
    			// Only a null namespace is replaced, so an empty string found on the member itself
    			// is kept.
    			if(parentNamespace != null && namespace == null){
    			   namespace = parentNamespace;
    		    }
    		}   		
    	}
        return namespace;
    }

	@Override
	public BeanDescription getCurrentBeanDesc() {
		return currentBeanDesc;
	}

	@Override
	public void setCurrentBeanDesc(BeanDescription currentBeanDesc) {
		this.currentBeanDesc = currentBeanDesc;
	}	
    
}
