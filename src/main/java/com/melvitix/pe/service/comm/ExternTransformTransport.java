/*
 * Wraps another Transport with transformations in both directions. The request Map is formatted
 * into bytes by the transformer named formatName. Those bytes go to the inner transport, and the
 * byte reply is parsed by the transformer named parseName. The original request Map is passed as
 * the second argument to both transformers. The request must therefore be a Map, and both the
 * formatter output and the inner result must be byte arrays. When debug is on, the outgoing and
 * incoming bytes are also written under dumpPath.
 */
package com.melvitix.pe.service.comm;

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

public class ExternTransformTransport implements Transport {

	private TransformerFactoryInterface transformerFactory;

	private String formatName = "externPacket";

	private String parseName = "externPacket";

	private Transport transport;

	private boolean debug = false;

	private String dumpPath = "/tmp";

	/* (non-Javadoc)
	 * @see com.melvitix.pe.service.comm.Transport#submit(java.lang.Object)
	 */
	public Object submit(Object data) throws CommunicationException {
		try {
			Transformer formatter = transformerFactory
					.getTransformer(formatName);

			// The request object is passed both as the data to format and, cast to Map, as the
			// parameter map.
			Object output = formatter.format(data, (Map)data);

			if (debug) {
				// The file name is the transform name plus the time of day with colons changed to
				// underscores, for example /tmp/externPacket14_05_09. A second request in the same
				// second overwrites the file.
				FileOutputStream fos = new FileOutputStream(new StringBuffer(
						dumpPath).append('/').append(formatName).append(
						new Time(System.currentTimeMillis()).toString().replace(
								':', '_')).toString());
				fos.write((byte[]) output);
				fos.flush();
				fos.close();
			}

			Object result = transport.submit(output);

			if (debug) {
				// This stream is opened in append mode. Because formatName and parseName both
				// default to "externPacket", in the same second the reply is appended to the
				// request dump.
				FileOutputStream fos = new FileOutputStream(new StringBuffer(
						dumpPath).append('/').append(parseName).append(
						new Time(System.currentTimeMillis()).toString().replace(
								':', '_')).toString(), true);
				fos.write((byte[]) result);
				fos.flush();
				fos.close();
			}

			InputStream input = new ByteArrayInputStream((byte[]) result);

			Transformer parser = transformerFactory.getTransformer(parseName);

			// In debug mode the parsed result is also printed to standard error before it is
			// returned.
			if (debug) {
				Object rtn = parser.parse(input, (Map)data);
				System.err.println(new StringBuffer("result:").append(rtn)
						.toString());
				return rtn;
			} else {
				return parser.parse(input, (Map)data);
			}
		} catch (TransformException e) {
			// The transform error's message key is kept so callers see the original reason.
			throw new CommunicationException(e.getMessageKey(), e);
		} catch (FileNotFoundException e) {
			throw new CommunicationException(e);
		} catch (IOException e) {
			throw new CommunicationException(e);
		}
	}

	public void setTransformerFactory(
			TransformerFactoryInterface transformerFactory) {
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
