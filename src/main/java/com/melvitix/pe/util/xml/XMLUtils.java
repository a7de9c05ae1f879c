package com.melvitix.pe.util.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XMLUtils {
	
	private static TransformerFactory transformerFactory = TransformerFactory.newInstance();
	
	static {
		// Block resolution of external DTDs and entities while transforming.
		try {
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		} catch (IllegalArgumentException e) {
			// The factory implementation does not support these attributes.
		}
	}
	
	/**
     * Convert input xml to a byte array.
     */
    public static byte[] toBytes(Source source)throws TransformerException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        StreamResult result = new StreamResult(os);
        // Fills os, which is read only after the transform finishes.
        transform(source, result);
        return os.toByteArray();
    }
    
    /**
     * Convert a document to a byte array.
     */
    public static byte[] toBytes(Document document)throws TransformerException {
    	DOMSource ds = new DOMSource(document);
        return toBytes(ds);
    }
    
    /**
     * Convert a source to an input stream.
     * @throws TransformerException 
     */
    public static InputStream toInputStream(Source source) throws TransformerException {
        // The whole serialized output is buffered in memory before the stream is returned.
        return new ByteArrayInputStream(toBytes(source));
    }

    /**
     * Convert input xml node to a Document object.
     * @throws javax.xml.transform.TransformerException
     */
    public static Document toDocument(Source source) throws TransformerException {
        DOMResult result = new DOMResult();
        transform(source,result);
        // No target node was given to the DOMResult, so the transform creates a new Document,
        // which makes this cast hold.
        Document doc = (Document) result.getNode();
        return doc;
    }
    
    public static void transform(Source source, Result result) throws TransformerException {
    	// newTransformer() with no stylesheet gives an identity copy. A fresh Transformer is made
    	// per call because Transformer instances must not be shared between threads.
    	Transformer tf = transformerFactory.newTransformer();
    	tf.transform(source, result);
    }
    
}
