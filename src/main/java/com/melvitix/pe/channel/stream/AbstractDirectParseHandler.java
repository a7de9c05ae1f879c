package com.melvitix.pe.channel.stream;

import com.melvitix.pe.service.comm.Channel;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.Transformer;

/**
 * Parses straight from the channel input stream, and parseStream ignores the buffer. The parser
 * comes from the resolver, or the default one when none is set.
 */
public abstract class AbstractDirectParseHandler extends AbstractHandler {
	@Override
	protected byte[] readStream(Channel channel) throws Exception {
		// 不预读数据，由parseStream直接从输入流解析
		return null;
	}

	/**
	 * Nothing is read ahead, so the buffer checks of AbstractHandler.readChannel are skipped and
	 * the parser reads the channel's stream itself.
	 */
	@Override
	protected Object readChannel(Channel channel) throws Exception {
		return parseStream(channel, null);
	}
	
	@Override
	protected Object parseStream(Channel channel, byte[] inBuffer) throws TransformException {
		String parserName;
		if (this.getParserResolver() == null) {
			parserName = getDefaultParser();
		} else {
			parserName = this.getParserResolver().getParser(channel, null);
		}
		Transformer trans = this.getTransformerFactory().getTransformer(parserName);
		return trans.parse(channel.getInputStream(), null);
	}
}
