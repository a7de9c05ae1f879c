/*
 * Builds a request Context from the raw HTTP body when the content type matches a configured
 * prefix, and otherwise hands the request to the superclass resolver. resolveContext checks
 * isStream, then createContext reads the whole body into memory with readRequestBody, parses it
 * with the transformer named by parseName into a Map, and takes the transaction id from that map.
 * When the body ends early or the parsed map has no id, the superclass resolves the request
 * instead. transformerFactory has no default and is used for every streamed request.
 */
package com.melvitix.pe.channel.http.servlet;

import com.melvitix.pe.channel.http.IdentityResolver;
import com.melvitix.pe.channel.http.LocalServletContext;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class StreamContextResolver extends DefaultContextResolver {

    private String contentTypePrefix;
    private String idParameterName = "transactionId";
    private String parseName = "xmlStreamParser";
    private TransformerFactory transformerFactory;
    /**
     * -1 means no limit; any other value is a byte cap checked against both the declared length
     * and the bytes actually read.
     */
    private int maxContentLength = -1; // byte

    public Context resolveContext(HttpServletRequest request, Locale locale,
            IdentityResolver identityResolver) throws PeException {
        if (isStream(request)) {
            return createContext(request, locale, identityResolver);

        } else {
            return super.resolveContext(request, locale, identityResolver);
        }
    }

    protected boolean isStream(HttpServletRequest request) {
        String contentType = request.getContentType();
        // With no prefix configured, every request is treated as a stream, whatever its content
        // type.
        if (contentTypePrefix == null) {
            return true;
        }
        // Only the header is lowercased, so a prefix must be configured in lower case to match;
        // "Text/XML" matches "text/xml" but never "Text/XML".
        if (contentType == null
                || !contentType.toLowerCase().startsWith(contentTypePrefix)) {
            return false;
        }
        return true;
    }

    protected Context createContext(HttpServletRequest request, Locale locale,
            IdentityResolver identityResolver) throws PeException {
        byte[] body = readRequestBody(request);
        // A null body means the stream ended before the declared length was read.
        if (body == null) {
            return super.resolveContext(request, locale, identityResolver);
        }
        ByteArrayInputStream stream = new ByteArrayInputStream(body);
        Map data = (Map) transformerFactory.getTransformer(parseName).parse(
                stream, null);
        String id = (String) data.get(idParameterName);
        if (id == null) {
            return super.resolveContext(request, locale, identityResolver);
        }
        return new LocalServletContext(id, data, request, locale);
    }

    private byte[] readRequestBody(HttpServletRequest request) {
        int contentLength = request.getContentLength();
        // The declared length is checked up front; a request with no declared length (-1) passes
        // here and is bounded only by the running total in the loop.
        if (maxContentLength != -1) {
            if (maxContentLength < contentLength) {
                throw new PeRuntimeException("content_length_exceeds_limit");
            }
        }
        byte[] buffer = new byte[8192];
        // Initial capacity follows the declared length up to the buffer size: 500 gives 500, 20000
        // gives 8192, and an unknown length gives 8192.
        ByteArrayOutputStream data = new ByteArrayOutputStream(
                contentLength > 0 ? Math.min(contentLength, buffer.length)
                        : buffer.length);
        try {
            InputStream in = request.getInputStream();
            int total = 0;
            // With a known length, exactly that many bytes are read, each read capped at the
            // remainder; with an unknown length, reading goes on until end of stream.
            while (contentLength < 0 || total < contentLength) {
                int len = buffer.length;
                if (contentLength >= 0) {
                    len = Math.min(len, contentLength - total);
                }
                int r = in.read(buffer, 0, len);
                if (r == -1) {
                    if (contentLength < 0) {
                        break;
                    }
                    // A known length with an early end of stream yields null, which sends the
                    // caller to the superclass resolver.
                    return null;
                }
                total += r;
                if (maxContentLength != -1 && maxContentLength < total) {
                    throw new PeRuntimeException("content_length_exceeds_limit");
                }
                data.write(buffer, 0, r);
            }
        } catch (IOException e) {
            // I/O failures surface as an unchecked exception rather than a fallback.
            throw new PeRuntimeException("request_isnot_a_valid_stream");
        }
        return data.toByteArray();
    }

    public void setStreamContentType(String contentType) {
        this.contentTypePrefix = contentType;
    }

    public void setIdParameterName(String idParameterName) {
        this.idParameterName = idParameterName;
    }

    public void setParseName(String parseName) {
        this.parseName = parseName;
    }

    public void setTransformerFactory(TransformerFactory transformerFactory) {
        this.transformerFactory = transformerFactory;
    }

    public void setMaxContentLength(int maxContentLength) {
        this.maxContentLength = maxContentLength;
    }

}
