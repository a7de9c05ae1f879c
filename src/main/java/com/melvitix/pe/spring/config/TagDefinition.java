/*
 * Holds one tag's definition as read from a definitions XML: its name, its interfaces, its default
 * implementation class, its declared attributes keyed by name, and its nested element definitions
 * keyed by name. Nested definitions keep a reference to their parent, so the definitions form a
 * tree. TagDefinitionRegister sets name, type and key only on nested element definitions, after
 * constructing them. The getters return the live maps and array, so callers see and can change the
 * stored contents.
 */
package com.melvitix.pe.spring.config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TagDefinition {
    
    private String tagName, defaultImpl;
    private String[] interfaces;
    private TagDefinition parent;
    /**
     * Keyed by attribute name; setting a second attribute with the same name replaces the first.
     */
    private Map<String, Attribute> attributes = new HashMap<String, Attribute>(7);
    /**
     * Keyed by element name; a repeated name replaces the earlier nested definition.
     */
    private Map<String, TagDefinition> elements = new HashMap<String, TagDefinition>(7);
    /**
     * Package-private; these hold the name, type and key read from a nested element declaration
     * and stay null for top-level tags.
     */
    String name, type, key;
    
    public static class Attribute {
        String name, type;
        
        public Attribute(String name, String type) {
            this.name = name;
            this.type = type;
        }
        
        public String getName() {
            return name;
        }

        public String getType(){
            return type;
        }
    }
    
    public TagDefinition(TagDefinition parent, String tagName) {
        this.parent = parent;
        this.tagName = tagName;
    }

    public TagDefinition(TagDefinition parent, String tagName, String defaultImpl) {
        this.parent = parent;
        this.tagName = tagName;
        this.defaultImpl = defaultImpl;
    }

    /**
     * The register always uses this constructor; interfaces is then a possibly empty array and
     * defaultImpl is an empty string when the attribute is absent.
     */
    public TagDefinition(TagDefinition parent, String tagName, String[] interfaces,
            String defaultImpl) {
        this.parent = parent;
        this.tagName = tagName;
        this.interfaces = interfaces;
        this.defaultImpl = defaultImpl;
    }

    public TagDefinition getParent() {
        return parent;
    }

    public String getTagName() {
        return tagName;
    }

    public String[] getInterfaces() {
        return this.interfaces;
    }

    public String getDefaultImpl() {
        return defaultImpl;
    }
    
    public Map<String, Attribute> getAttributes() {
        return attributes;
    }
    
    public void setAttribute(String attrName, Attribute attr) {
        this.attributes.put(attrName, attr);
    }
    
    public Attribute getAttribute(String attrName) {
        return this.attributes.get(attrName);
    }

    public Map<String, TagDefinition> getElements() {
        return elements;
    }
    
    public void setElement(String eleName, TagDefinition ele) {
        this.elements.put(eleName, ele);
    }
    
    public TagDefinition getElement(String eleName) {
        return this.elements.get(eleName);
    }

    public String getName() {
        return this.name;
    }

    public String getType() {
        return this.type;
    }
    
    public String getKey() {
        return this.key;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // The parent is printed by tag name only, because printing the whole parent would print
        // its elements, including this one, and recurse without end.
        return "TagDefinition [tagName=" + tagName + ", interfaces="
                + Arrays.toString(interfaces) + ", defaultImpl=" + defaultImpl
                + ", parent=" + (parent == null ? null : parent.getTagName()) + ", attributes=" + attributes
                + ", elements=" + elements + ", name=" + name + ", type=" + type
                + ", key=" + key + "]";
    }

}
