/*
 * Stand-in for the file service of the Tuxedo domain (see TuxedoConnectionFactory), the server
 * program on the Tuxedo host that CsiiWTCTransportBean.fileSend / fileRecv talk to. A conversation
 * of a 6-byte name, the content and FILEEOF stores the content under that name and answers
 * "STORED n"; a conversation of a name alone sends the stored content back in 500-byte writes,
 * then FILEEOF. An unknown name fails the service.
 */
package weblogic.wtc.gwt;

import com.melvitix.pe.service.comm.Channel;
import com.melvitix.pe.service.comm.Handler;

import java.util.Hashtable;
import java.util.Map;

import org.springframework.util.StreamUtils;

public class FileService implements Handler {

	private final Map files = new Hashtable();

	public void handle(Channel channel) throws Exception {
		String input = new String(StreamUtils.copyToByteArray(channel.getInputStream()), "ISO-8859-1");
		if (input.endsWith("FILEEOF")) {
			files.put(input.substring(0, 6), input.substring(6, input.length() - 7));
			channel.getOutputStream().write(("STORED " + (input.length() - 13)).getBytes());
			return;
		}
		String file = (String) files.get(input);
		if (file == null) throw new Exception("no file " + input);
		for (int i = 0; i < file.length(); i += 500) {
			channel.getOutputStream().write(file.substring(i, Math.min(i + 500, file.length())).getBytes("ISO-8859-1"));
		}
		channel.getOutputStream().write("FILEEOF".getBytes());
	}
}
