/*
 * Builds lookup tables from a JAXB-bound XML Schema, keyed by element paths. The constructor first
 * indexes the top-level elements, and the named complex types, simple types and attributes, by
 * QName in the target namespace. It then walks every top-level element, follows refs and descends
 * into the sequence, choice or all group of each complex type. For each element it reaches, it
 * records the element's content under a path name, and for complex types with a group it also
 * records the kind of group. The maps are only filled during construction, and the public getters
 * just read them. The expanding set is shared across the recursion so that it stops on
 * self-containing types.
 */
package xml.schema.utils;

import java.util.HashMap;
import java.util.HashSet;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;

import xml.schema.Annotated;
import xml.schema.Attribute;
import xml.schema.ComplexType;
import xml.schema.Element;
import xml.schema.ExplicitGroup;
import xml.schema.LocalElement;
import xml.schema.OpenAttrs;
import xml.schema.Schema;
import xml.schema.SimpleType;
import xml.schema.TopLevelElement;

public class CachedSchema {
	
	protected String namespace = null;
    /**
     * Also used to resolve refs, which match only when the ref's namespace equals the target
     * namespace.
     */
    protected HashMap<QName, TopLevelElement> cachedTopLevelElement = new HashMap<QName, TopLevelElement> ();
    /**
     * Values are a QName for built-in XML Schema types, a named type found in the constructor's
     * index (null if that name is not indexed), an inline complex type, or null.
     */
    protected HashMap<QName, Object> elementContents = new HashMap<QName, Object> ();
    /**
     * Only paths whose complex type has a sequence, choice or all group get an entry.
     */
    protected HashMap<QName, ContentType> contentTypes = new HashMap<QName, ContentType> ();
    // types being expanded on the current path; a recursive type is not expanded again below itself
    protected HashSet<Annotated> expanding = new HashSet<Annotated> ();
    
    /**
     * Assigned after processing, so it is still null while the maps are being built.
     */
    protected Schema schema;
    
    
    public CachedSchema (Schema schema) {
        
        namespace = schema.getTargetNamespace();
        
        // A later declaration with the same QName replaces an earlier one, even when the two are
        // of different kinds.
        HashMap<QName, Annotated> annotateds = new  HashMap<QName, Annotated>();
        
        for (OpenAttrs current : schema.getSimpleTypeOrComplexTypeOrGroup()) {
            if (current instanceof TopLevelElement) {
                TopLevelElement currentElt = (TopLevelElement) current;
                QName qname = new QName (namespace, currentElt.getName());
                cachedTopLevelElement.put (qname, currentElt);
            }
            else if (current instanceof ComplexType) {
                ComplexType currentType = (ComplexType) current;
                QName qname = new QName (namespace, currentType.getName());
                annotateds.put (qname, currentType);
            }
            else if (current instanceof SimpleType) {
            	SimpleType currentType = (SimpleType) current;
                QName qname = new QName (namespace, currentType.getName());
                annotateds.put (qname, currentType);
            }
            else if (current instanceof Attribute) {
                Attribute currentAtt = (Attribute) current;
                QName qname = new QName (namespace, currentAtt.getName());
                annotateds.put (qname, currentAtt);
            }
        }
        
        // Runs after every top-level element is indexed, so refs to elements declared further down
        // still resolve.
        for (TopLevelElement element : cachedTopLevelElement.values()) {
            // A null parent makes the path the bare element name.
            processElement (element, null, annotateds);
        }
        
        this.schema = schema; 
    }
    
    protected void processElement (Element element, QName parentName, HashMap<QName, Annotated> annotateds) {
        Object result = null;
        
        QName ref = null;
        Element elt = element;
        
        // follow ref chains to the referenced top-level element
        do {
            // Each pass replaces elt with the element it references, until it reaches one without
            // a ref.
            ref = elt.getRef();
            if (ref != null) {
                elt = cachedTopLevelElement.get(ref);
                if (elt == null) {
                    // an element not declared here (e.g. imported) is named after the ref, with no content
                    elt = new LocalElement();
                    elt.setName(ref.getLocalPart());
                }
            }
        } while (ref != null);
        
        // named after the element where the ref chain ends, as it is in a document
        QName elementName = generateName (elt, parentName, namespace);
        
        QName type = elt.getType();
        
        if (type  != null) {
        	// built-in XML Schema types are stored as their QName
        	if (type.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")) {
        		result = type;
        	}
        	else {
	            // Null is passed on when the type is unknown; processAnnotated ignores it because
	            // instanceof is false for null.
	            result = annotateds.get(type);
	            processAnnotated ((Annotated) result, elementName, annotateds);
        	}
        }
        else {
            // Without a type attribute, only an inline complex type is stored; otherwise the
            // stored content is null.
            result = elt.getComplexType();
            if (result != null) {
                processAnnotated ((Annotated) result, elementName, annotateds);
            }
        }
        
        // Stored after the children are processed; a repeated path overwrites the earlier entry.
        elementContents.put (elementName, result);
        
    }

    
    protected void processAnnotated (Annotated annotated, QName elementName, HashMap<QName, Annotated> annotateds) {
        if (annotated instanceof ComplexType) {
            ComplexType type = (ComplexType) annotated;
            
            // The content kind is recorded even when the expansion below is skipped.
            ExplicitGroup gr = findGroup (elementName, type);
            
            // add is false when the type is already being expanded on this path. Example: element
            // list of type T, whose child item is also of type T, records list and list/item, but
            // does not expand list/item's children. Removing the type afterwards lets it be
            // expanded again under unrelated paths.
            if (gr != null && expanding.add (type)) {
                for (Object current : gr.getParticle()) {
                    // Only local elements name a path; nested groups and wildcards are passed over.
                    if (current instanceof JAXBElement && ((JAXBElement) current).getValue() instanceof LocalElement) {
                        LocalElement element = (LocalElement) ((JAXBElement) current).getValue();
                        processElement (element, elementName, annotateds);
                    }
                }
                expanding.remove (type);
            }
        }
    }
    
    /**
     * Checks sequence first, then choice, then all; the first group found is used.
     */
    protected ExplicitGroup findGroup (QName elementName, ComplexType type) {
        ExplicitGroup gr = type.getSequence();
        if (gr != null) {
        	contentTypes.put (elementName, ContentType.SEQUENCE);
            return gr;
        }
        gr = type.getChoice();
        if (gr != null) {
        	contentTypes.put (elementName, ContentType.CHOICE);
            return gr;
        }
        gr = type.getAll();
        if (gr != null) {
        	contentTypes.put (elementName, ContentType.ALL);
            return gr;
        }
        return null;
    }

    /**
     * Returns the top-level element declared under that QName, not a type.
     */
    public Element getType (QName name) {
        return cachedTopLevelElement.get (name);
    }
    
    public Object getTypeContent (QName elementName) {
        return elementContents.get(elementName);
    }
    
    /**
     * Takes the name first and then the namespace, which is the reverse of QName's constructor.
     */
    public Object getTypeContent (String name, String namespace) {
        return elementContents.get(new QName (namespace, name));
    }
    
    public ContentType getContentType (QName elementName) {
        return contentTypes.get(elementName);
    }
    
    public ContentType getContentType (String name, String namespace) {
        return contentTypes.get(new QName (namespace, name));
    }

	// nested elements are named by their path from the top-level element, separated by "/"
	public static QName generateName(Element element, QName parentName, String namespace) {
		
		// Example: parent order in namespace N plus element item gives order/item in N. The
		// namespace argument only matters at the top level, because nested names inherit the
		// parent's namespace.
		QName elementName = null;
		if (parentName == null) {
		    elementName = new QName (namespace, element.getName());
		}
		else {
		    elementName = new QName (parentName.getNamespaceURI(), parentName.getLocalPart() + "/" + element.getName());
		}
		return elementName;
	}
    
    public static JAXBContext getContext() throws JAXBException {
    	// Creates the context from the binding classes in the xml.schema package.
    	return JAXBContext.newInstance("xml.schema");
    }

	public Schema getSchema() {
		return schema;
	}

}
