/*
 * Reads lines until one contains a closing tag for the configured element or the stream ends, and
 * returns them as ISO-8859-1 bytes with each line ended by CRLF whatever its original terminator.
 * setEndTagName must be called first, because only it sets the pattern.
 */
package com.melvitix.pe.service.comm.tcp;

import com.melvitix.pe.service.comm.CommunicationException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleXMLTcpTransport extends AbstractTcpTransport  {
	private Pattern endTagPattern;

	protected Object readStream(InputStream input) throws CommunicationException, IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(input, "8859_1"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
	
		while (true) {
			String line = reader.readLine();
			if (line == null)
				break;

			out.write(line.getBytes("8859_1"));
			out.write("\r\n".getBytes());
			
			Matcher matcher = endTagPattern.matcher(line);
			if (matcher.find())
				break;
		}

		return out.toByteArray();
	}

	public void setEndTagName(String endTag) {
		// Spaces are allowed around the name, so "Order" matches both </Order> and </ Order >; the
		// name enters the regex unescaped.
		this.endTagPattern = Pattern.compile(new StringBuffer("</ *").append(endTag).append(" *>").toString());
	}
}
