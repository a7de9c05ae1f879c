/*
 * Reads one XML message as text lines, up to and including the first line that contains the
 * configured end tag, or up to the end of the stream.
 */
package com.melvitix.pe.channel.stream.tcp;

import com.melvitix.pe.service.comm.Channel;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleXMLHandler extends SimpleHandler {
	private Pattern pattern;
	
	protected byte[] readStream(Channel channel) throws Exception {
		InputStream input = channel.getInputStream();
		// ISO-8859-1 maps each byte to exactly one char and back, so bytes pass through unchanged;
		// only the line breaks are rewritten as CRLF.
		BufferedReader lineReader = new BufferedReader(new InputStreamReader(input, "8859_1"));
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		String line;
		Matcher m;
		
		// read lines until the end tag or the end of the stream
		while(true) {
			line = lineReader.readLine();
			if(line != null) {
				bout.write(line.getBytes("8859_1"));
				bout.write("\r\n".getBytes());
				m = pattern.matcher(line);
				if(m.find()) {
					break;
				}
			}
			else
				break;
		}
		
		return bout.toByteArray();
	}

	/**
	 * Must be called before readStream. Spaces inside the tag are tolerated, so "msg" also matches
	 * "</ msg >".
	 */
	public void setEndTagName(String endTagName) {
		pattern = Pattern.compile("</ *" + endTagName + " *>");
	}

}
