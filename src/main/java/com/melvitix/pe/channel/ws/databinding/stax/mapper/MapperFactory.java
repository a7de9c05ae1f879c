/*
 * Builds a tree of mappers that tells how the parts of a WSDL message map to Java objects, taking
 * each part's structure from an XML Schema collection. createMessageMapper resolves each part's
 * schema type and hands it to createTypeMapper, which chooses a complex, simple or anyType mapper;
 * complex types collect property mappers from attributes, base-type extensions, sequences, groups
 * and element references. A ContextPath carries the enclosing element names on the way down,
 * together with a per-type table of mappers still being built, so a type that contains itself
 * reuses its unfinished mapper instead of recursing forever. The Mapping chooses the Java class
 * for each schema type and the alias of each property. Two static tables translate between
 * built-in XSD type names and Java classes.
 */
package com.melvitix.pe.channel.ws.databinding.stax.mapper;

import com.melvitix.pe.channel.ws.support.NamespaceMap;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaAttributeGroup;
import org.apache.ws.commons.schema.XmlSchemaAttributeGroupRef;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaContent;
import org.apache.ws.commons.schema.XmlSchemaContentModel;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaGroup;
import org.apache.ws.commons.schema.XmlSchemaGroupRef;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaObjectCollection;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentExtension;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeContent;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaType;

public class MapperFactory {

    /**
     * Keyed by the local name of a built-in XSD type, without namespace; several names share one
     * class, for example base64Binary and hexBinary both give byte[], and unsignedInt gives Long
     * just as long does.
     */
    static final private Map<String,Class<?>> BUILTIN_DATATYPES_MAP = new HashMap<String, Class<?>>();
	/**
	 * Each class maps back to a single XSD name, and the entry put first is the one kept, so Long
	 * gives long, Integer gives int, Short gives short, byte[] gives base64Binary and QName gives
	 * QName.
	 */
	static final private Map<Class<?>, String> BUILTIN_DATATYPES_MAP_REVERSE = new HashMap<Class<?>, String>();
	/**
	 * createTypeMapper compares a simple type's QName with this to send anyType to AnyTypeMapper.
	 */
	static final private QName ANYTYPE_QNAME = new QName("http://www.w3.org/2001/XMLSchema", "anyType");
	
    static {

        BUILTIN_DATATYPES_MAP.put("string",String.class);
        BUILTIN_DATATYPES_MAP.put("integer",BigInteger.class);
        BUILTIN_DATATYPES_MAP.put("int",Integer.class);
        BUILTIN_DATATYPES_MAP.put("long",Long.class);
        BUILTIN_DATATYPES_MAP.put("short",Short.class);
        BUILTIN_DATATYPES_MAP.put("decimal",BigDecimal.class);
        BUILTIN_DATATYPES_MAP.put("float",Float.class);
        BUILTIN_DATATYPES_MAP.put("double",Double.class);
        BUILTIN_DATATYPES_MAP.put("boolean",Boolean.class);
        BUILTIN_DATATYPES_MAP.put("byte",Byte.class);
        BUILTIN_DATATYPES_MAP.put("QName",QName.class);
        BUILTIN_DATATYPES_MAP.put("dateTime",Timestamp.class);
        BUILTIN_DATATYPES_MAP.put("base64Binary",byte[].class);
        BUILTIN_DATATYPES_MAP.put("hexBinary",byte[].class);
        BUILTIN_DATATYPES_MAP.put("unsignedInt",Long.class);
        BUILTIN_DATATYPES_MAP.put("unsignedShort",Integer.class);
        BUILTIN_DATATYPES_MAP.put("unsignedByte",Short.class);
        BUILTIN_DATATYPES_MAP.put("time",Time.class);
        BUILTIN_DATATYPES_MAP.put("date",Date.class);
        BUILTIN_DATATYPES_MAP.put("NOTATION", QName.class);
        
        BUILTIN_DATATYPES_MAP_REVERSE.put(String.class,"string");
        BUILTIN_DATATYPES_MAP_REVERSE.put(BigInteger.class,"integer");
        BUILTIN_DATATYPES_MAP_REVERSE.put(Integer.class,"int");
        BUILTIN_DATATYPES_MAP_REVERSE.put(Long.class,"long");
        BUILTIN_DATATYPES_MAP_REVERSE.put(Short.class,"short");
        BUILTIN_DATATYPES_MAP_REVERSE.put(BigDecimal.class,"decimal");
        BUILTIN_DATATYPES_MAP_REVERSE.put(Float.class,"float");
        BUILTIN_DATATYPES_MAP_REVERSE.put(Double.class,"double");
        BUILTIN_DATATYPES_MAP_REVERSE.put(Boolean.class,"boolean");
        BUILTIN_DATATYPES_MAP_REVERSE.put(Byte.class,"byte");
        BUILTIN_DATATYPES_MAP_REVERSE.put(QName.class,"QName");
        BUILTIN_DATATYPES_MAP_REVERSE.put(Timestamp.class, "dateTime");
        BUILTIN_DATATYPES_MAP_REVERSE.put(byte[].class, "base64Binary");
        if (!BUILTIN_DATATYPES_MAP_REVERSE.containsKey(byte[].class)) BUILTIN_DATATYPES_MAP_REVERSE.put(byte[].class, "hexBinary");
        if (!BUILTIN_DATATYPES_MAP_REVERSE.containsKey(Long.class)) BUILTIN_DATATYPES_MAP_REVERSE.put(Long.class, "unsignedInt");
        if (!BUILTIN_DATATYPES_MAP_REVERSE.containsKey(Integer.class)) BUILTIN_DATATYPES_MAP_REVERSE.put(Integer.class, "unsignedShort");
        if (!BUILTIN_DATATYPES_MAP_REVERSE.containsKey(Short.class)) BUILTIN_DATATYPES_MAP_REVERSE.put(Short.class, "unsignedByte");
        BUILTIN_DATATYPES_MAP_REVERSE.put(Time.class, "time");
        BUILTIN_DATATYPES_MAP_REVERSE.put(Date.class, "date");
        if (!BUILTIN_DATATYPES_MAP_REVERSE.containsKey(QName.class)) BUILTIN_DATATYPES_MAP_REVERSE.put(QName.class, "NOTATION");
    }
    
    /**
     * Chooses the Java class for each schema type and gives property aliases; the same instance
     * serves every mapper this factory builds.
     */
    protected Mapping mapping;

    /**
     * Resolves part types and elements, extension base types, attribute type names and, via
     * schemaForNamespace, referenced components.
     */
    protected XmlSchemaCollection schemaCollection;
    /**
     * Prefix-to-URI map built once in the constructor and handed to each MessageMapperImpl.
     */
    protected Map<String, String> namespaces;

    /**
     * The field schemaCollection must be set before createNamespaceContext runs, because that
     * method reads the field, not its parameter.
     */
    public MapperFactory(Mapping classMapper, XmlSchemaCollection schemaCollection, Map<String, String> namespaces) {
        this.mapping = classMapper;
        this.schemaCollection = schemaCollection;
        // A schema-aware mapping gets the same collection here, before any getTypeForSchema or
        // getAlias call made while building mappers.
        if (classMapper instanceof SchemaAwareMapping) {
            ((SchemaAwareMapping)classMapper).setXmlSchemaCollection(schemaCollection);
        }
        this.namespaces = createNamespaceContext(schemaCollection, namespaces);
    }

    /**
     * Merges the prefix declarations of every schema in the collection, skipping the XML Schema
     * namespace itself. When the caller's map holds the same URI, the caller's prefix replaces the
     * schema's, taking the first match in that map's iteration order. A later schema overwrites an
     * earlier one's entry for the same prefix. Example: a schema with target urn:a declaring tns
     * as urn:a, with the caller passing x as urn:a, yields just x mapped to urn:a.
     */
    private Map<String,String> createNamespaceContext(XmlSchemaCollection schemaCollection, Map<String, String> namespaces) {
        Map<String,String> ns = new HashMap<String, String>();
        for (XmlSchema xsd : this.schemaCollection.getXmlSchemas()) {
            if (xsd.getNamespaceContext() != null) {
                String targetNs = xsd.getTargetNamespace();
                boolean target = false;
                // The prefix variable is reassigned inside the loop so the renamed prefix, not the
                // declared one, is what gets stored.
                for (String prefix : xsd.getNamespaceContext().getDeclaredPrefixes()) {
                    String nsUri = xsd.getNamespaceContext().getNamespaceURI(prefix);
                    if (!"http://www.w3.org/2001/XMLSchema".equals(nsUri)) {
                        if (namespaces != null) {
                            for (Map.Entry<String, String> e : namespaces.entrySet()) {
                                if (e.getValue().equals(nsUri)) {
                                    prefix = e.getKey();
                                    break;
                                }
                            }
                        }
                        ns.put(prefix, nsUri);
                        if (nsUri.equals(targetNs)) {
                            target = true;
                        }
                    }
                }
                // If no kept declaration binds the target namespace, it becomes the default
                // namespace under the empty prefix; a later schema doing the same replaces it.
                if (!target) {
                    ns.put("", targetNs);
                }
            }
        }

        return new NamespaceMap(ns);
    }

    /**
     * Returns an EmptyMessageMapper for a null message or one with no parts. A single part is
     * built as wrapped, which leaves out attributes and simple-content extensions at every level
     * below it; with several parts each is built unwrapped and the mappers are keyed by part name.
     */
    public MessageMapper createMessageMapper(Message message) {
        if (message == null) {
            return new EmptyMessageMapper();
        }
        
        Map<String, Part> parts = (Map<String, Part>)message.getParts();
        if (parts == null || parts.size() == 0) {
            return new EmptyMessageMapper();
        }

        if (message.getParts().size() == 1) {
            Part part = (Part)message.getParts().values().iterator().next();

            TypeMapper typeMapper = newPart(message, part, true);
            return new MessageMapperImpl(typeMapper, message, namespaces);
          
        } else {
            // A HashMap, so the mappers are not kept in part order here; the message itself goes
            // along to MessageMapperImpl.
            Map<String, TypeMapper> mappers = new HashMap<String, TypeMapper>(parts.size());
            for (Map.Entry<String, Part> entry : parts.entrySet()) {
                String name = entry.getKey();
                Part part = entry.getValue();
                
                TypeMapper typeMapper = newPart(message, part, false);
                mappers.put(name, typeMapper);
            }
            return new MessageMapperImpl(mappers, message, namespaces);
        
        }
    }


    /**
     * Finds the part's schema type and the root QName for its mapper. An element part uses the
     * global element's QName and type. A type part has no element, so the root is built from the
     * message namespace and the part name: message {urn:x}Req with part id of type xs:int gives
     * root {urn:x}id.
     */
    private TypeMapper newPart(Message message, Part part, boolean wrapped) {
        XmlSchemaType xmlSchemaType = null;

        QName elementName = part.getElementName();
        if (elementName == null) {
            elementName = new QName(message.getQName().getNamespaceURI(), part.getName());
            QName typeName = part.getTypeName();
            if (typeName == null) {
                throw new IllegalArgumentException("Unable to find type of part "
                                                   + part.getName()
                                                   + " for message "
                                                   + message.getQName());
            } else {
                xmlSchemaType = schemaCollection.getTypeByQName(typeName);
                // An anonymous type is given a name, here the type name's local part; this changes
                // the shared schema object, so every later lookup of it sees that name too.
                if (xmlSchemaType != null && xmlSchemaType.getName() == null) {
                    xmlSchemaType.setName(typeName.getLocalPart());
                }
            }
        } else {
            XmlSchemaElement xmlSchemaElement = schemaCollection.getElementByQName(elementName);
            xmlSchemaType = xmlSchemaElement.getSchemaType();
            // For an element part, an anonymous type takes the element's name.
            if (xmlSchemaType != null && xmlSchemaType.getName() == null) {
                xmlSchemaType.setName(xmlSchemaElement.getName());
            }
        }

        if (xmlSchemaType == null) {
            throw new IllegalArgumentException("Type " + part.getElementName() + " was not found in the schema.");
        }
        return createTypeMapper(xmlSchemaType, wrapped, elementName);
    }
    
    /**
     * Each call starts a fresh ContextPath, so the table of mappers being built is never shared
     * between calls; the root counts as an element.
     */
    public TypeMapper createTypeMapper(XmlSchemaType xmlSchemaType, boolean wrapped, QName root) {
        ContextPath path = new ContextPath();
        return createTypeMapper(xmlSchemaType, wrapped, path, root, true);
    }
    
    /**
     * The element flag is false only for attribute values and simple content, and is passed on to
     * simple mappers. Schema types that are neither complex nor simple are rejected.
     */
    TypeMapper createTypeMapper(XmlSchemaType xmlSchemaType, boolean wrapped, ContextPath path, QName qname, boolean element) {
        if (xmlSchemaType instanceof XmlSchemaComplexType) {
            // The name is pushed before the properties are built, so getAlias for each child sees
            // the enclosing element on the path; the finally pops it even when building throws,
            // keeping the path balanced for the caller.
            path.push(qname.getLocalPart());
            try {
            	return createComplexTypeMapper((XmlSchemaComplexType)xmlSchemaType, wrapped, path, qname);
            } finally {
            	path.pop(qname.getLocalPart());
            }
        } else if (xmlSchemaType instanceof XmlSchemaSimpleType) {
        	// anyType is matched only when the collection hands it over as a simple type;
        	// AnyTypeMapper gets the factory and the path.
        	if (ANYTYPE_QNAME.equals(xmlSchemaType.getQName())) {
        		return new AnyTypeMapper(this, wrapped, path, qname);
        	} else {
	            return createSimpleTypeMapper((XmlSchemaSimpleType)xmlSchemaType, qname, element);
        	}
        } else {
            throw new IllegalArgumentException("Type " + xmlSchemaType.getClass().getName() + " is not yes supported.");
        }
    }

	/**
	 * Three cases: content-less built-in types use the static table, restrictions let the Mapping
	 * choose the class, with enum classes getting EnumTypeMapper, and any other content, such as a
	 * list or union, is read as String.
	 */
	private TypeMapper createSimpleTypeMapper(XmlSchemaSimpleType xmlSchemaSimpleType, QName qname, boolean element) {
	    if (qname == null) throw new IllegalStateException("qname is null");
	    
		XmlSchemaSimpleTypeContent xmlSchemaSimpleTypeContent = xmlSchemaSimpleType.getContent();
		if (xmlSchemaSimpleTypeContent == null) {
		    // Looked up by local name only, so xs:unsignedShort gives Integer; a built-in name
		    // absent from the table, such as token, falls into the exception below.
		    Class<?> clazz = builtInTypeToJavaType(xmlSchemaSimpleType.getName());
		    if (clazz == null) throw new IllegalArgumentException("Unsupported type " + xmlSchemaSimpleType.getQName());
		    return new SimpleTypeMapper(clazz, qname, element);
		} else if (xmlSchemaSimpleTypeContent instanceof XmlSchemaSimpleTypeRestriction) {
		    Class<?> clazz = mapping.getTypeForSchema(xmlSchemaSimpleType);
		    if (!clazz.isEnum()) {
		        return new SimpleTypeMapper(clazz, qname, element);
		    } else {
		        return new EnumTypeMapper(clazz, qname, element);
		    }
		} else {
		    return new SimpleTypeMapper(String.class, qname, element);
		}
	}
	
	/**
	 * Builds one mapper per complex type and element QName, taking its Java class from the
	 * Mapping.
	 */
	private TypeMapper createComplexTypeMapper(XmlSchemaComplexType xmlSchemaComplexType, 
			boolean wrapped, ContextPath path, QName qname) {
	    if (qname == null) throw new IllegalStateException("need element qname");
	    
	    // A type that contains itself, such as a tree node, comes round again for the same element
	    // while its properties are built. It then gets the mapper being built, whose property map
	    // is filled below; ComplexTypeMapper keeps that map and does not copy it.
	    Map<QName, TypeMapper> building = path.building.get(xmlSchemaComplexType);
	    if (building == null) {
	        building = new HashMap<QName, TypeMapper>();
	        path.building.put(xmlSchemaComplexType, building);
	    }
	    // Example: type Node whose element child is again a Node. Building root registers Node
	    // under root; child has a different QName, so a new mapper is built for it; inside it the
	    // grandchild is again named child, is found here, and gets child's unfinished mapper,
	    // which stops the recursion.
	    if (building.containsKey(qname)) return building.get(qname);
	    
	    Class<?> clazz = mapping.getTypeForSchema(xmlSchemaComplexType);
		Map<String, PropertyMapper> mappers = new LinkedHashMap<String, PropertyMapper>();
		TypeMapper mapper = new ComplexTypeMapper(mappers, clazz, qname);
		// Registered before the properties are built so the recursive lookup above can find it.
		building.put(qname, mapper);
		try {
			mappers.putAll(createPropertyMappers(xmlSchemaComplexType, wrapped, path));
		} finally {
			// Removed even when building fails, so a later sibling use of the same type and name,
			// not nested in it, builds a fresh mapper.
			building.remove(qname);
		}
	    return mapper;
	}
	
	private Map<String, PropertyMapper> createPropertyMappers(XmlSchemaComplexType xmlSchemaComplexType, 
			boolean wrapped, ContextPath path) {
		// Insertion order is kept, so properties come out as attributes first, then base-type
		// properties, then this type's own elements or text. A repeated name replaces the mapper
		// but keeps its first position.
		Map<String, PropertyMapper> mappers = new LinkedHashMap<String, PropertyMapper>();
		
        // wrapped is passed to every recursive call, including nested element types, so a wrapped
        // part has no attribute properties anywhere in its tree.
        if (!wrapped) {
            processAttributes(xmlSchemaComplexType.getAttributes(), mappers, path);
        }
        
		XmlSchemaContentModel xmlSchemaContentModel = xmlSchemaComplexType.getContentModel();
		// Without a content model the type holds at most a particle; with neither, only
		// attributes, if any, are mapped.
		if (xmlSchemaContentModel != null) {
			XmlSchemaContent xmlSchemaContent = xmlSchemaContentModel.getContent();
			if (xmlSchemaContent instanceof XmlSchemaComplexContentExtension) {
				XmlSchemaComplexContentExtension xmlSchemaComplexContentExtension = 
						(XmlSchemaComplexContentExtension)xmlSchemaContent;
				// The base of a complex-content extension is looked up by name and cast to a
				// complex type.
				XmlSchemaComplexType baseXmlSchemaComplexType = 
						(XmlSchemaComplexType)schemaCollection.getTypeByQName(
								xmlSchemaComplexContentExtension.getBaseTypeName());
				if (!wrapped) {
					processAttributes(xmlSchemaComplexContentExtension.getAttributes(), mappers, path);
				}
				// Example order for an extension: the derived type's own attributes, the
				// extension's attributes, then the base's attributes and elements, then the
				// extension's elements.
				mappers.putAll(createPropertyMappers(baseXmlSchemaComplexType, wrapped, path));
				if (xmlSchemaComplexContentExtension.getParticle() != null) {
					processParticle(xmlSchemaComplexContentExtension.getParticle(), mappers, false, wrapped, path);
				}
			} else if (xmlSchemaContent instanceof XmlSchemaSimpleContentExtension) {
				// Wrapped, a simple-content extension is not mapped (see createMessageMapper).
				// Unwrapped, its attributes come first, then the properties of a complex base, or
				// the element's text for a simple base.
				if (!wrapped) {
					XmlSchemaSimpleContentExtension xmlSchemaSimpleContentExtension = 
							(XmlSchemaSimpleContentExtension)xmlSchemaContent;
					processAttributes(xmlSchemaSimpleContentExtension.getAttributes(), mappers, path);
					QName baseTypeName = xmlSchemaSimpleContentExtension.getBaseTypeName();
					XmlSchemaType baseXmlSchemaType = schemaCollection.getTypeByQName(baseTypeName);
					if (baseXmlSchemaType instanceof XmlSchemaComplexType) {
						mappers.putAll(createPropertyMappers((XmlSchemaComplexType)baseXmlSchemaType, wrapped, path));
					} else {
						// The text is the property "value", as SDO names simple content, unless the
						// Mapping gives an alias for the path ".../value". It is keyed by a name no
						// attribute can have, and comes last so it is read after the attributes.
						TypeMapper valueMapper = new SimpleContentMapper(
								createSimpleTypeMapper((XmlSchemaSimpleType)baseXmlSchemaType, baseTypeName, false));
						String alias = mapping.getAlias(path, "value", xmlSchemaSimpleContentExtension);
						mappers.put("#value", new SimplePropertyMapper(valueMapper, alias));
					}
				}
			} else {
				// Any other content, a restriction for example, is rejected.
				throw new IllegalArgumentException("Unsupported type " + xmlSchemaContent.getClass().getName());
			}
		} else if (xmlSchemaComplexType.getParticle() != null) {
			processParticle(xmlSchemaComplexType.getParticle(), mappers, false, wrapped, path);
		}
		
		return mappers;
	}
	
	/**
	 * Only a sequence or a group reference is accepted, with maxOccurs exactly 1; repetition is
	 * allowed only on elements, where it becomes a list property. disableGroup is true when the
	 * particle is the body of a named group, so that body must be a sequence.
	 */
	private void processParticle(XmlSchemaParticle xmlSchemaParticle, Map<String, PropertyMapper> map,
	                            boolean disableGroup, boolean wrapped, ContextPath path) {
	    if (xmlSchemaParticle.getMaxOccurs() != 1)
	        throw new IllegalArgumentException("required maxOccurs == 1 for particle, because particle cannot mapping to list, please set maxOccurs in element");
	    if (xmlSchemaParticle instanceof XmlSchemaSequence) {
	        processSequence((XmlSchemaSequence)xmlSchemaParticle, map, wrapped, path);
	    } else if (!disableGroup && (xmlSchemaParticle instanceof XmlSchemaGroupRef)) {
	        processGroup((XmlSchemaGroupRef)xmlSchemaParticle, map, wrapped, path);
	    } else {
	        if(disableGroup) {
	            throw new IllegalArgumentException("Invalid xmlSchemaParticle, require XmlSchemaSequence.");
	        } else {
	            throw new IllegalArgumentException("Invalid xmlSchemaParticle, require XmlSchemaSequence or XmlSchemaGroupRef.");
	        }
	    }
	}

	/**
	 * Walks the items in order; nested particles add to the same map, so nested sequences and
	 * groups flatten into one level of properties. Items that are neither elements nor particles
	 * are skipped.
	 */
	private void processSequence(XmlSchemaSequence xmlSchemaSequence, Map<String, PropertyMapper> map,
	                                boolean wrapped, ContextPath path) {
		XmlSchemaObjectCollection items = xmlSchemaSequence.getItems();
		for (int i = 0; i < items.getCount(); i++) {
			XmlSchemaObject xmlSchemaObject = items.getItem(i);
			if (xmlSchemaObject instanceof XmlSchemaElement) {
			    processElement((XmlSchemaElement)xmlSchemaObject, map, wrapped, path);
			} else if (xmlSchemaObject instanceof XmlSchemaParticle) {
			    // disableGroup resets to false, so a group reference inside a group's sequence is
			    // still expanded.
			    processParticle((XmlSchemaParticle)xmlSchemaObject, map, false, wrapped, path);
			}
		}
	}

	/**
	 * Resolves the named group in the schema of its namespace and maps its body into the caller's
	 * map.
	 */
	private void processGroup(XmlSchemaGroupRef xmlSchemaGroupRef, Map<String, PropertyMapper> map,
	                            boolean wrapped, ContextPath path) {
	    QName groupQName = xmlSchemaGroupRef.getRefName();
	    if (groupQName != null) {
            XmlSchemaGroup xmlSchemaGroup = (XmlSchemaGroup)getRefComponet(groupQName, COMPONENT_GROUP);
            processParticle(xmlSchemaGroup.getParticle(), map, true, wrapped, path);
	    } else {
	        throw new IllegalStateException("No group reference has given");
	    }
	}

	/**
	 * A local element is keyed by its own name and a reference by the referenced element's name;
	 * either way a repeated name replaces the earlier mapper.
	 */
	private void processElement(XmlSchemaElement xmlSchemaElement, Map<String, PropertyMapper> map, 
		                            boolean wrapped, ContextPath path) {
	    QName ref = xmlSchemaElement.getRefName();
	    if (ref == null) {
	        map.put(xmlSchemaElement.getName(), createPropertyMapper(xmlSchemaElement, wrapped, path));
	    } else {
	        XmlSchemaElement refElement = (XmlSchemaElement)getRefComponet(ref, COMPONENT_ELEMENT);
	        // The referenced element must not itself be a ref, because getRefComponet rejects
	        // that. The referencing element's maxOccurs applies to it.
	        map.put(refElement.getName(), createPropertyMapper(refElement, xmlSchemaElement.getMaxOccurs(), wrapped, path));
	    }
	}

	/**
	 * Attribute-group references expand into the same map, recursively for nested groups; entries
	 * that are neither attributes nor group references are skipped.
	 */
	private void processAttributes(XmlSchemaObjectCollection attrs, Map<String, PropertyMapper> map, 
	                                ContextPath path) {
	    for (int i = 0; i < attrs.getCount(); i++) {
	        XmlSchemaObject xmlSchemaObject = attrs.getItem(i);
	        if (xmlSchemaObject instanceof XmlSchemaAttribute) {
	            processAttribute((XmlSchemaAttribute)xmlSchemaObject, map, path);
	        } else if (xmlSchemaObject instanceof XmlSchemaAttributeGroupRef) {
	            processAttributeGroupReference((XmlSchemaAttributeGroupRef)xmlSchemaObject, map, path);
	        }
	    }
	}
	
	/**
	 * A referenced attribute is resolved and handled again; getRefComponet rejects a target that
	 * is itself a reference, so this recurses one level at most.
	 */
	private void processAttribute(XmlSchemaAttribute xmlSchemaAttribute, Map<String, PropertyMapper> map,
	                                ContextPath path) {
	    QName ref = xmlSchemaAttribute.getRefName();
	    if (ref == null) {
	        map.put(xmlSchemaAttribute.getName(), createPropertyMapper(xmlSchemaAttribute, path));
	    } else {
	        xmlSchemaAttribute = (XmlSchemaAttribute)getRefComponet(ref, COMPONENT_ATTRIBUTE);
	        processAttribute(xmlSchemaAttribute, map, path);
	    }
	}

	/**
	 * Expands a named attribute group into the caller's map through processAttributes.
	 */
	private void processAttributeGroupReference(XmlSchemaAttributeGroupRef attributeGroupRef,
	                                Map<String, PropertyMapper> map, ContextPath path) {
	    QName attributeGroupRefName = attributeGroupRef.getRefName();
	    if (attributeGroupRefName != null) {
            XmlSchemaAttributeGroup xmlSchemaAttributeGroup = 
                (XmlSchemaAttributeGroup)getRefComponet(attributeGroupRefName, COMPONENT_ATTRIBUTE_GROUP);
            processAttributes(xmlSchemaAttributeGroup.getAttributes(), map, path);
        } else {
            throw new IllegalStateException("No attribute-group reference has given");
        }
	}

	/**
	 * Uses the element's own maxOccurs, unlike a reference, which passes the referencing element's
	 * value.
	 */
	private PropertyMapper createPropertyMapper(XmlSchemaElement xmlSchemaElement, boolean wrapped, ContextPath path) {
		return createPropertyMapper(xmlSchemaElement, xmlSchemaElement.getMaxOccurs(), wrapped, path);
	}

	/**
	 * The alias is asked for before the nested type is built, so the path ends with the enclosing
	 * element, not this one. maxOccurs of 2 or more gives a ListPropertyMapper; 1, or 0, gives a
	 * SimplePropertyMapper.
	 */
	private PropertyMapper createPropertyMapper(XmlSchemaElement xmlSchemaElement, long maxOccurs, boolean wrapped, ContextPath path) {
		XmlSchemaType xmlSchemaType = xmlSchemaElement.getSchemaType();
		QName qname = xmlSchemaElement.getQName();
		String alias = mapping.getAlias(path, qname.getLocalPart(), xmlSchemaElement);
		TypeMapper xmlBeanMapper = createTypeMapper(xmlSchemaType, wrapped, path, qname, true);
		if (maxOccurs > 1) {
			 return new ListPropertyMapper(xmlBeanMapper, alias);
		} else {
			 return new SimplePropertyMapper(xmlBeanMapper, alias);
		}
	}

	/**
	 * An attribute value is always a simple type, mapped with element false and keyed by the
	 * attribute name.
	 */
	private PropertyMapper createPropertyMapper(XmlSchemaAttribute xmlSchemaAttribute, ContextPath path) {
		XmlSchemaSimpleType xmlSchemaType = xmlSchemaAttribute.getSchemaType();
		// The schema reader sets only an inline simple type; a type="..." one is looked up by name.
		if (xmlSchemaType == null) {
			xmlSchemaType = (XmlSchemaSimpleType)schemaCollection.getTypeByQName(xmlSchemaAttribute.getSchemaTypeName());
		}
		TypeMapper xmlBeanMapper = createSimpleTypeMapper(xmlSchemaType, xmlSchemaAttribute.getQName(), false);
		String property = xmlSchemaAttribute.getName();
		String alias = mapping.getAlias(path, property, xmlSchemaAttribute);
		return new SimplePropertyMapper(xmlBeanMapper, alias);
	}
	
    /**
     * Returns the first schema whose target namespace equals uri, with a missing target namespace
     * counted as the empty string; null when none matches. If several schemas share a namespace,
     * only the first one is searched.
     */
    private XmlSchema schemaForNamespace(String uri) {
        XmlSchema[] schemas = schemaCollection.getXmlSchemas();
        for (XmlSchema schema : schemas) {
            String ns = schema.getTargetNamespace();
            if (ns == null) ns = "";
            if (ns.equals(uri)) {
                return schema;
            }
        }
        return null;
    }
    
    /**
     * Kinds of component that getRefComponet can look up; each selects one table of the schema.
     */
    private static final int COMPONENT_TYPE = 1;
    private static final int COMPONENT_ELEMENT = 2;
    private static final int COMPONENT_ATTRIBUTE = 3;
    private static final int COMPONENT_ATTRIBUTE_GROUP = 4;
    private static final int COMPONENT_GROUP = 5;

    /**
     * Searches only the schema of the QName's namespace: types and elements by local name,
     * attributes and both kinds of group by full QName. It throws when nothing is found, or when a
     * found element or attribute is itself a reference, so callers receive a usable definition
     * directly.
     */
    private XmlSchemaObject getRefComponet(QName componentQName, int componetType) {
        XmlSchema schema = schemaForNamespace(componentQName.getNamespaceURI());
        if (schema == null)
            throw new IllegalStateException("can not find the schema with namespace " + componentQName.getNamespaceURI());
        
        Object component = null;
        String type = null;
        boolean nestedReferred = false;
        switch (componetType) {
        case COMPONENT_TYPE:
            XmlSchemaType sType = schema.getTypeByName(componentQName.getLocalPart());
            component = sType;
            type = "type";
            break;
        case COMPONENT_ELEMENT:
            XmlSchemaElement element = schema.getElementByName(componentQName.getLocalPart());
            // Only elements and attributes are checked for being references themselves.
            nestedReferred = element != null && element.getRefName() != null;
            component = element;
            type = "element";
            break;
        case COMPONENT_ATTRIBUTE:
            XmlSchemaAttribute attribute = (XmlSchemaAttribute)schema.getAttributes().getItem(componentQName);
            nestedReferred = attribute != null && attribute.getRefName() != null;
            component = attribute;
            type = "attribute";
            break;
        case COMPONENT_ATTRIBUTE_GROUP:
            XmlSchemaAttributeGroup attributeGroup = (XmlSchemaAttributeGroup)schema.getAttributeGroups().getItem(componentQName);
            component = attributeGroup;
            type = "attribute group";
            break;
        case COMPONENT_GROUP:
            XmlSchemaGroup group = (XmlSchemaGroup)schema.getGroups().getItem(componentQName);
            component = group;
            type = "group";
            break;
        }

        if (component == null) {
            throw new IllegalStateException("Can not find an " + type + " reference for " + componentQName.getLocalPart());
        } else if (nestedReferred) {
            throw new IllegalStateException("unnessesary nested " + type + " reference for " + componentQName.getLocalPart());
        } else {
            return (XmlSchemaObject)component;
        }
    }

    /**
     * Returns null for a name not in the table; createSimpleTypeMapper turns that into an
     * IllegalArgumentException.
     */
    static Class<?> builtInTypeToJavaType(String type) {
        return BUILTIN_DATATYPES_MAP.get(type);
    }

	/**
	 * Gives the XSD QName for a Java class, for example Long to xs:long and java.sql.Date to
	 * xs:date; a class absent from the table yields a null local part, which the QName constructor
	 * rejects with an IllegalArgumentException.
	 */
	public static QName javaTypeToBuiltInType(Class<?> type) {
		return new QName("http://www.w3.org/2001/XMLSchema", BUILTIN_DATATYPES_MAP_REVERSE.get(type));
	}
}
