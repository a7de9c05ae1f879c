/*
 * Wraps one child Field so that its bytes are preceded by a name tag when formatting and come back
 * as a key and value when parsing. On format the child is formatted first, then the tag (tagName,
 * or the child's name) is written through the VariableString when a type is set, or as raw bytes
 * otherwise, followed by the child's bytes. On parse the tag is read, tagPrefix is put in front of
 * it to form the key, and the child parses what follows. The parsed value goes into the map most
 * recently pushed by setCurrentContext on the calling thread, with null returned, or comes back as
 * a NameValuePair when no map is pushed.
 */
package com.melvitix.pe.transform.stream;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.CurrentContextAware;
import com.melvitix.pe.transform.IOUtils;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.var.VariableString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NameDecorator extends Field implements Format2Stream,
        CurrentContextAware {

    /**
     * The single wrapped child; getName and both format and parse dereference it, so it must be
     * set through addChild before they run.
     */
    Field field;
    /**
     * Literal tag written on format; when null the child's name is used. On parse without a type
     * it also fixes the tag length, so it must be set then.
     */
    private String tagName;

    /**
     * Put in front of the parsed tag to build the key; it is never written on format.
     */
    private String tagPrefix;

    /**
     * Created only by setType; when present, the tag is written and read through it instead of as
     * fixed-length raw bytes.
     */
    private VariableString vs;

    /**
     * Per-thread stack of context maps; each thread starts with its own empty list, so pushes on
     * one thread are not seen by another.
     */
    private ThreadLocal tcContextList = new ThreadLocal() {
        protected Object initialValue() {
            return new ArrayList();
        }
    };

    /**
     * @see com.melvitix.pe.transform.Transformer#format(java.lang.Object,
     *      java.util.Map)
     */
    public Object format(Object data, Map context) throws TransformException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        format(out, data, context);
        return out.toByteArray();
    }

    /**
     * @see com.melvitix.pe.transform.stream.Format2Stream#format(java.io.OutputStream,
     *      java.lang.Object, java.util.Map)
     */
    public void format(OutputStream out, Object data, Map context)
            throws TransformException {

        try {
            String tagNameValue = tagName == null ? getName() : tagName;

            // The child goes first so that a null result can suppress the whole entry, tag
            // included.
            byte[] fieldBytes = (byte[]) field.format(data, context);
            if (fieldBytes != null) {
                if (vs != null)
                    vs.format(out, tagNameValue, context);
                else
                    out.write(tagNameValue.getBytes());
                out.write(fieldBytes);
            }

        } catch (Exception e) {
            throw new TransformException(getClass().getName() + ".format error: " + getName(), e);
        }

    }

    /**
     * @see com.melvitix.pe.transform.Transformer#parse(java.lang.Object,
     *      java.util.Map)
     */
    public Object parse(Object input, Map context) throws TransformException {
        InputStream in;
        // Only an InputStream or a byte array is accepted; anything else fails this cast before
        // the try block, so it is not wrapped in TransformException.
        if (input instanceof InputStream)
            in = (InputStream) input;
        else
            in = new ByteArrayInputStream((byte[]) input);
        try {
            byte[] tag;
            if (vs != null) {
                // The typed tag is turned back into ISO-8859-1 bytes, the same encoding setType
                // gives the VariableString, so both branches yield a byte array.
                tag = ((String) vs.parse(in, context)).getBytes("8859_1");
            } else {
                // Without a type, the tag is exactly tagName.length() bytes and tagName must be
                // set. A tag cut short by the end of the stream is an error.
                tag = new byte[tagName.length()];
                int length = IOUtils.read(in, tag);
                if (length != tagName.length())
                    throw new TransformException(getClass().getName()
                            + ".parse error invalid tag length: " + tagName);
            }
            // Example: tagPrefix "acct." and tag "01" give the key "acct.01"; with no prefix the
            // key is just the tag.
            StringBuilder keyName = new StringBuilder();
            if (tagPrefix != null) {
                keyName.append(tagPrefix);
            }
            keyName.append(new String(tag));
            if (input instanceof byte[]) {

                // For a ByteArrayInputStream, available() is exactly the unread count, so a
                // 10-byte input with a 3-byte tag leaves 7 bytes; the child gets a byte array, as
                // the caller passed.
                byte[] leftBytes = new byte[in.available()];
                IOUtils.readFull(in, leftBytes);
                Object value = field.parse(leftBytes, context);
                
                // When a context map is pushed, the value is stored there and null is returned, so
                // callers must look in that map rather than at the result.
                Map curContext = getCurrentContext();
                if (curContext != null)
                {
                    curContext.put(keyName.toString(), value);
                    return null;
                }
                else
                {
                    return new NameValuePair(keyName.toString(), value);
                }
                
            } else {
                // Stream input lets the child read only what it needs, leaving the rest for
                // whoever reads next.
                Object value = field.parse(in, context);
                Map curContext = getCurrentContext();
                if (curContext != null)
                {
                    curContext.put(keyName.toString(), value);
                    return null;
                }
                else
                {
                    return new NameValuePair(keyName.toString(), value);
                }
            }
        } catch (Exception e) {
            throw new TransformException(getClass().getName() + ".parse error: " + getName(), e);
        }
    }

    /**
     * @see com.melvitix.pe.util.config.Element#addChild(java.lang.Object)
     */
    public void addChild(Object child) {
        // Accepts a single Field; a second call throws, and a non-Field child fails the cast.
        if (field == null)
            field = (Field) child;
        else
            throw new PeRuntimeException("invalid_child");
    }

    /**
     * @see com.melvitix.pe.util.config.Element#addChild(int, java.lang.Object)
     */
    public void addChild(int index, Object child) {
        // Only index 0 into an empty slot is allowed.
        if (index != 0 || field != null)
            throw new PeRuntimeException("invalid_child");
        field = (Field) child;
    }

    /**
     * @see com.melvitix.pe.util.config.Element#getChild(int)
     */
    public Object getChild(int indexNo) {
        // The index is not checked; the one child, possibly null, is returned.
        return field;
    }

    /**
     * @see com.melvitix.pe.util.config.Element#removeChild(int)
     */
    public void removeChild(int index) {
        if (index != 0)
            throw new PeRuntimeException("cannot_remove_child");
        // Clearing the slot lets addChild accept a new child.
        field = null;
    }

    /**
     * @see com.melvitix.pe.util.config.Element#getChildren()
     */
    public Object[] getChildren() {
        if (field != null)
            return new Object[] { field };
        else
            return new Object[0];
    }

    /**
     * @see com.melvitix.pe.util.config.Element#getName()
     */
    public String getName() {
        return field.getName();
    }

    /**
     * @param value
     *            The tagName to set.
     */
    public void setTagName(String value) {
        this.tagName = value;
    }

    /**
     * @param value
     *            The tagPrefix to set.
     */
    public void setTagPrefix(String value) {
        this.tagPrefix = value;
    }

    /**
     * @param type
     *            The type to set.
     */
    public void setType(String type) {
        // Each call replaces any earlier VariableString with a fresh one using ISO-8859-1 and
        // trimming turned off.
        vs = new VariableString();
        vs.setType(type);
        vs.setEncoding("8859_1");
        vs.setTrim(false);
    }

    /**
     * @return Returns the type.
     */
    public String getType() {
        return vs != null ? vs.getType() : null;
    }

    /**
     * @see com.melvitix.pe.transform.CurrentContextAware#getCurrentContext()
     */
    public Map getCurrentContext() {
        List list = (List) tcContextList.get();
        int size = list.size();
        // Top of this thread's stack, or null when nothing is pushed.
        return size == 0 ? null : (Map) list.get(size - 1);
    }

    /**
     * @see com.melvitix.pe.transform.CurrentContextAware#setCurrentContext(java.util.Map)
     */
    public void setCurrentContext(Map currentContext) {
        // A non-null map is pushed and null pops the top, so each push must be paired with a later
        // null call; a pop on an empty stack is ignored.
        if (currentContext != null) {
            List list = (List) tcContextList.get();
            list.add(currentContext);
        } else
        {
            List list = (List) tcContextList.get();
            if (!list.isEmpty())
                list.remove(list.size() - 1);
        }

    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Example: tagName "ID" and no other settings give the text <name tagName="ID">.
        StringBuilder sb = new StringBuilder("<name");
        if (tagName!=null)
        {
            sb.append(" tagName=\"").append(tagName).append("\"");
        }
        if (tagPrefix != null)
        {
            sb.append(" tagPrefix=\"").append(tagPrefix).append("\"");
        }
        if (vs != null)
        {
            if (vs.getType() != null)
            {
                sb.append(" type=\"").append(vs.getType()).append("\"");
            }
        }
        sb.append(">");
        return sb.toString();
    }

    /**
     * @see com.melvitix.pe.util.config.Element#getAttributes()
     */
    public String[] getAttributes() {
        // These names match the setters, with type backed by the VariableString.
        return new String[]{"tagName","tagPrefix", "type"};
    }

    /**
     * @return Returns the tagName.
     */
    public String getTagName() {
        return tagName;
    }

    /**
     * @return Returns the tagPrefix.
     */
    public String getTagPrefix() {
        return tagPrefix;
    }
}
