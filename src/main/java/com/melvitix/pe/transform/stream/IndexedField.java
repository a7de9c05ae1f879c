/*
 * Repeating field over a Collection. When formatting, it writes an optional count through the
 * counter and then each item through the single element child. If an OGNL condition is set, each
 * item is tested with itself as the root, the matching items are buffered, and the counter writes
 * the filtered count first. When parsing, the count comes from the counter or the maxLoop cap, and
 * the loop also stops once the stream has no more than skipEndLength bytes left. A NameDecorator
 * child is parsed into a shared per-thread context map rather than collected.
 */
package com.melvitix.pe.transform.stream;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.CurrentContextAware;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;
import com.melvitix.pe.util.config.Element;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *  数组字段。默认最大循环次数为1000,ignoreException默认false
 * 
 * 解析时在输入流剩余长度不大于skipEndLength时停止
 *
 */
public class IndexedField extends TransformerElement implements Format2Stream,CurrentContextAware {
	private Counter counter;
	private Element element;
	private boolean ignoreException = false;
	private String condition;
	private int  maxLoop=1000;
	private int skipEndLength=0;
    /**
     * Per-thread storage, so concurrent parses through the same configured instance each see their
     * own context map.
     */
    private ThreadLocal currentContext = new ThreadLocal();
    
    /**
     * When set, this class is instantiated for each parse result, so it must implement Collection
     * and have a no-arg constructor. When null, an ArrayList is used.
     */
    private Class collectionType;

	public Object format(Object obj, Map context) throws TransformException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		format(baos, obj, context);
		return baos.toByteArray();
	}

	public void format(OutputStream out, Object obj, Map context)
			throws TransformException {
		if (obj == null) {
			obj = new ArrayList(0);
		}
		// Arrays are rejected here, because only a Collection is accepted.
		if (obj instanceof Collection == false) {
			throw new TransformException(getClass().getName()
					+ ".format error: invalid input data" + this.getName());
		}
		try {
			if (condition == null) {
				if (counter != null) {
					out.write((byte[]) counter.format(new Integer(
							((Collection) obj).size()), context));
				}
				if (element instanceof Format2Stream) {
					Iterator iter = ((Collection) obj).iterator();
					while (iter.hasNext()) {
						Object element = iter.next();
						((Format2Stream) this.element).format(out, element,
								context);
					}

				} else {
					Iterator iter = ((Collection) obj).iterator();

					while (iter.hasNext()) {
						Object element = iter.next();

						out.write((byte[]) ((TransformerElement) this.element)
								.format(element, context));

					}
				}
			} else {
				Expr expr = new OgnlExpr();
				int recordCount = 0;
				// The matches are buffered because the count must be written before the records,
				// yet it is only known after filtering. Example: 5 items of which 2 match gives
				// the counter's bytes for 2, then 2 records.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				if (element instanceof Format2Stream) {
					Iterator iter = ((Collection) obj).iterator();
					while (iter.hasNext()) {
						Object element = iter.next();
						// The condition must evaluate to a Boolean. Items it rejects are neither
						// written nor counted.
						if ((Boolean) expr.getValue(condition, null, element) == false) {
							continue;
						}
						((Format2Stream) this.element).format(baos, element,
								context);

						recordCount++;
					}

				} else {
					Iterator iter = ((Collection) obj).iterator();

					while (iter.hasNext()) {
						Object element = iter.next();
						if ((Boolean) expr.getValue(condition, null, element) == false) {
							continue;
						}

						baos.write((byte[]) ((TransformerElement) this.element)
								.format(element, context));
						recordCount++;

					}
				}
				if (counter != null) {
					out.write((byte[]) counter.format(new Integer(recordCount),
							context));

				}
				out.write(baos.toByteArray());

			}
		} catch (Exception e) {
			throw new TransformException(getClass().getName()
					+ ".format error: " + this.getName(), e);
		}

	}

	public Object parse(Object in, Map context) throws TransformException {
		InputStream is = (InputStream) in;

		// maxLoop only caps the loop when there is no counter. A counter's value replaces it
		// entirely.
		int length = maxLoop;
		Collection al;
		if (counter != null) {
			length = ((Number) counter.parse(is, context)).intValue();
			if (collectionType!=null){
				try {
					al=(Collection)collectionType.newInstance();
				} catch (Exception e) {
					throw new PeRuntimeException(e);
				} 
			}else{
				al = new ArrayList();
			}
		} else {
			if (collectionType!=null){
				try {
					al=(Collection)collectionType.newInstance();
				} catch (Exception e) {
					throw new PeRuntimeException(e);
				} 
			}else{
				al = new ArrayList();
			}
		}
		// For a NameDecorator child the per-item results are discarded. The child is handed the
		// context map and the loop just drives its parsing.
		if (element instanceof NameDecorator) {
			NameDecorator e = (NameDecorator) element;

			Map ctx = null;
			// A map that the caller set on this thread is reused, so the parsed values land there.
			// Otherwise a fresh map is made.
			Map m=getCurrentContext();
			if (m==null){
				ctx=new HashMap();
				m=ctx;
			}
			try {
				e.setCurrentContext(m);
				for (int i = 0; i < length; i++) {
					try {
						// The check runs before each item. Example: with skipEndLength 4, once 4
						// or fewer bytes are available the loop stops and leaves them unread. The
						// result relies on the stream's available() estimate.
						if (is.available()<=skipEndLength){
			    			break;
			    		}

						((TransformerElement) this.element).parse(is, context);
					} catch (TransformException ex) {

						if (ignoreException) {
							break;
						} else {
							throw ex;
						}

					} catch (IOException ex) {

						// An IOException, whether from available() or from the parse, is treated
						// like a TransformException: it either ends the loop or is rethrown
						// wrapped.
						if (ignoreException) {
							break;
						} else {
							throw new TransformException("indexedField:", ex);
						}

					}
				}
			} finally {
				// The child's context is cleared even on failure, so it never keeps a reference to
				// this parse's map.
				e.setCurrentContext(null);
			}

			// only a context created here is returned; an existing one yields null
			return ctx;
		}

		else {
			for (int i = 0; i < length; i++) {
				try {
					if (is.available()<=skipEndLength){
		    			break;
		    		}
					Object obj = ((TransformerElement) this.element).parse(is,
							context);
					if (condition == null) {
						al.add(obj);
					} else {
						// Items that fail the condition have still consumed their bytes and
						// counted toward the loop limit.
						Expr expr = new OgnlExpr();
						if ((Boolean) expr.getValue(condition, null, obj)) {
							al.add(obj);
						}
					}
				} catch (TransformException e) {

					if (ignoreException) {
						break;
					} else {
						throw e;
					}

				} catch (IOException e) {

					if (ignoreException) {
						break;
					} else {
						throw new TransformException("indexedField:", e);
					}

				}
			}

			return al;
		}
	}

	/**
	 * The first Counter fills the counter slot and the next child fills the element slot. A third
	 * child is refused.
	 */
	public void addChild(Object o) {
		if (this.counter == null && o instanceof Counter) {
			this.counter = (Counter) o;
		} else if (this.element == null) {
			this.element = (Element) o;
		} else {
			throw new PeRuntimeException("invalid_child");
		}
	}

	/**
	 * pos is ignored. Unlike addChild(Object), a Counter is never accepted as the element here.
	 */
	public void addChild(int pos, Object o) {
		if (this.counter == null && o instanceof Counter) {
			this.counter = (Counter) o;
		} else if (this.element == null && (o instanceof Counter) == false) {
			this.element = (Element) o;
		} else {
			throw new PeRuntimeException("invalid_child");
		}

	}

	/**
	 * Positions are relative to the children that are present: 0 is the counter if there is one,
	 * otherwise the element. 1 means the element only when both are present, and otherwise does
	 * nothing.
	 */
	public void removeChild(int pos) {
		if (pos == 0) {
			if (this.counter != null) {
				this.counter = null;
			} else if (this.element != null) {
				this.element = null;
			}
		} else if (pos == 1) {
			if (this.counter != null && this.element != null) {
				this.element = null;
			}
		} else {
			throw new PeRuntimeException("cannot_remove_child");
		}

	}

	/**
	 * Uses the same relative numbering as removeChild and getChildren.
	 */
	public Object getChild(int pos) {
		if (pos == 0) {
			if (this.counter != null) {
				return this.counter;
			} else if (this.element != null) {
				return this.element;
			}
		} else {
			if (this.counter != null && this.element != null) {
				return this.element;
			}
		}
		throw new PeRuntimeException("cannot_get_child");
	}

	public Object[] getChildren() {
		if (counter != null && element != null) {
			return new Object[] { this.counter, this.element };
		} else if (counter != null) {
			return new Object[] { this.counter };
		} else if (element != null) {
			return new Object[] { this.element };
		} else {
			return new Object[] { 

			};
		}
	}

	public void setIgnoreException(boolean ignoreException) {
		this.ignoreException = ignoreException;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public void setMaxLoop(int  maxLoop) {
		this.maxLoop = maxLoop;
	}

	public String toString() {

		StringBuffer sb = new StringBuffer();

		sb.append("<idxField");
		if (this.getName() != null) {
			sb.append(" name=\"").append(this.getName()).append("\"");
		}

		if (condition != null) {
			sb.append(" condition=\"").append(condition).append("\"");
		}
		if (ignoreException){
			sb.append(" ignoreException=\"").append(ignoreException).append("\"");
		}
		// Default settings are left out of the tag, so maxLoop appears only when it differs from
		// 1000.
		if (maxLoop!=1000){
			sb.append(" maxLoop=\"").append(maxLoop).append("\"");
		}
		sb.append(">");

		return sb.toString();

	}

	public String[] getAttributes() {
		return new String[] { "name", "condition", "ignoreException","maxLoop" };
	}

	public String getCondition() {
		return condition;
	}

	public boolean isIgnoreException() {
		return ignoreException;
	}

	public int getMaxLoop() {
		return maxLoop;
	}

    public Map getCurrentContext() {
        return (Map) currentContext.get();
    }

    public void setCurrentContext(Map ctx) {
        this.currentContext.set(ctx);
    }

	public void setSkipEndLength(int skipEndLength) {
		this.skipEndLength = skipEndLength;
	}
	public String getCollectionType() {
		return collectionType==null?null:collectionType.getName();
	}

	/**
	 * The class name is resolved while configuring, so a bad name fails early. null restores the
	 * ArrayList default.
	 */
	public void setCollectionType(String collectionType) {
		if (collectionType!=null){
			try {
				this.collectionType=Class.forName(collectionType);
			} catch (ClassNotFoundException e) {
				throw new PeRuntimeException("fail_to_set_Collection_Type", e);
			}
		}else{
			this.collectionType=null;
		}
	}
}
