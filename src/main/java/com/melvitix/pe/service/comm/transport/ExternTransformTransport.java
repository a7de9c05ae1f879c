/*
 * Formats a request map into bytes with a named transformer, sends them through a wrapped
 * transport, and parses the returned bytes with a second named transformer, passing the request
 * map to both as context. When debug is set, the sent and received bytes are also written to files
 * under dumpPath and the parsed result is logged. Transformer failures become
 * CommunicationExceptions carrying the transformer's message key, and file errors become ones
 * keyed pe.service.fail_to_submit.
 */
package com.melvitix.pe.service.comm.transport;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.transform.TransformerFactoryInterface;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Time;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 加debug开关，写收发文件 
 */
public class ExternTransformTransport implements Transport {
	private static final Log logger = LogFactory.getLog(ExternTransformTransport.class);
	private TransformerFactoryInterface transformerFactory;
	private String formatName = "externPacket";
	private String parseName = "externPacket";
	private Transport transport;
	private boolean debug = false;
	private String dumpPath = "/tmp";

	public Object submit(Object input) throws CommunicationException {
		try {
			Transformer formater = transformerFactory.getTransformer(formatName);
			// The input is both the object to format and the context map, so submit needs a Map;
			// with debug on, the formatter must also return a byte array for the dump below.
			Object toSend = formater.format(input, (Map) input);
			if (debug) {
				// The name joins dumpPath, the transformer name and the current time with colons
				// replaced, so at 10:15:30 the defaults give /tmp/externPacket10_15_30, and calls
				// within the same second reuse the name.
				FileOutputStream fout = new FileOutputStream(new StringBuffer(dumpPath).append('/').append(formatName)
						.append(new Time(System.currentTimeMillis()).toString().replace(':', '_')).toString());
				try {
					fout.write((byte[]) toSend);
					fout.flush();
				} finally {
					fout.close();
				}
			}
			Object result = transport.submit(toSend);

			if (debug) {
				// This stream opens in append mode, so with the default equal names a response
				// arriving in the same second is appended to the file the request was just written
				// to.
				FileOutputStream fout = new FileOutputStream(new StringBuffer(dumpPath).append('/').append(parseName)
						.append(new Time(System.currentTimeMillis()).toString().replace(':', '_')).toString(), true);
				try {
					fout.write((byte[]) result);
					fout.flush();
				} finally {
					fout.close();
				}
			}
			// The wrapped transport must return a byte array, since it is read back as a stream
			// for parsing.
			InputStream in = new ByteArrayInputStream((byte[]) result);

			Transformer parser = transformerFactory.getTransformer(parseName);

			Object object = parser.parse(in, (Map) input);
			if (debug) {
				logger.debug("result:" + object);
			}
			return object;
		} catch (TransformException e) {
			throw new CommunicationException(e.getMessageKey(), e);
		} catch (FileNotFoundException e) {
			throw new CommunicationException("pe.service.fail_to_submit", e);
		} catch (IOException e) {
			throw new CommunicationException("pe.service.fail_to_submit", e);
		}
	}

	public void setTransformerFactory(TransformerFactoryInterface transformerFactory) {
		this.transformerFactory = transformerFactory;
	}

	public void setTransport(Transport transport) {
		this.transport = transport;
	}

	public void setFormatName(String formatName) {
		this.formatName = formatName;
	}

	public void setParseName(String parseName) {
		this.parseName = parseName;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setDumpPath(String dumpPath) {
		this.dumpPath = dumpPath;
	}

}
