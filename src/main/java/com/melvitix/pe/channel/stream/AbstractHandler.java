/*
 * Turns raw bytes read from a channel into a parsed request object, and turns result maps back
 * into bytes written to that channel. readChannel reads through the subclass's readStream and
 * drops short packets. It lets a PingHandler absorb pings, optionally pre-parses with
 * streamParser, then picks a named Transformer in parseStream. writeChannel formats through a
 * Transformer chosen by resolveFormatName, optionally re-wraps the bytes with streamFormatter, and
 * writes them. With debug on, the received buffer is held in a per-thread slot between readChannel
 * and writeChannel on the same thread, so both packets can be dumped together, and writeChannel
 * clears it afterwards.
 */
package com.melvitix.pe.channel.stream;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.comm.Channel;
import com.melvitix.pe.service.session.SessionManager;
import com.melvitix.pe.transform.Formatter;
import com.melvitix.pe.transform.Parser;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.transform.TransformerFactoryInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Time;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractHandler extends AbstractBaseHandler {

	private static final Log logger =
		LogFactory.getLog(AbstractHandler.class);
	private TransformerFactoryInterface transformerFactory;

	private ParserResolver parserResolver;
	private ParserContextResolver parserContextResolver;

	/**
	 * Transformer names used when no parser resolver is set, when the transaction has no "tcp"
	 * channel settings, and for every exception reply.
	 */
	private String defaultParser = "ParseInboundPacket";
	private String defaultFormat = "FormatInboundPacket";
	private String defaultErrorFormat = "FormatErrorInboundPacket";

	/**
	 * A packet must be strictly longer than this: with the default 10, a buffer of 10 bytes or
	 * fewer makes readChannel return null.
	 */
	private int minLength = 10;

	/**
	 * Root folder for debug dumps; each transaction id gets a subfolder beneath it.
	 */
	private String dumpPath = "/tmp";

	private Formatter streamFormatter;

	private Parser streamParser;
	private boolean singleLogFile = false;

	/**
	 * Holds the last received buffer for the current thread while debug is on, so writeChannel on
	 * the same thread can dump it next to the reply.
	 */
	private ThreadLocal<byte[]> rcvBufferTL = new ThreadLocal<byte[]>();
	
	/**
	 * Channel attribute names whose values are copied into a parsed Map request under the same
	 * key.
	 */
	private List copiedChannelAttrs;
	
	private PingHandler pingHandler;
	
	public void setSingleLogFile(boolean singleLogFile) {
		this.singleLogFile = singleLogFile;
	}

	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

    protected Object readChannel(Channel channel) throws Exception {
        byte[] inBuffer = this.readStream(channel);
        // Null, short and ping packets all yield null; a ping does so only after the PingHandler
        // has answered it.
        if (inBuffer != null && inBuffer.length > minLength) {
        	if(pingHandler != null && pingHandler.isPing(inBuffer)){
        		pingHandler.handlePing(channel,inBuffer);
        		return null;
        	}
            if (this.debug){
            	if(inBuffer != null){
            		// With singleLogFile the bytes are logged as text in the platform charset; the
            		// buffer is kept per thread either way.
            		if(singleLogFile){
            			logger.info("recv:"+(new String(inBuffer)));
            		}
            		rcvBufferTL.set(inBuffer);
            	}
            }
            // Collects values the streamParser adds while reworking the raw bytes; they are merged
            // into the parsed Map below and override same-named keys from the transformer.
            Map context = new HashMap();
            if(streamParser != null){
            	inBuffer = (byte[])streamParser.parse(inBuffer,context);
            }
    		Object inObject = this.parseStream(channel, inBuffer);
    		if(inObject instanceof Map){
    			Map data = (Map) inObject;
    			data.putAll(context);
    		}
    		
    		// Runs after the context merge, so channel attributes override both sources; the
    		// attribute's value is put even when it is null.
    		if(inObject instanceof Map && copiedChannelAttrs != null){
    			Map data = (Map) inObject;
    			Iterator it = copiedChannelAttrs.iterator();
    			while (it.hasNext()) {
					String key = (String) it.next();
					Object value = channel.getAttribute(key);
					if(key != null){
						data.put(key,value);
					}
				}
    		}
    		
    		return inObject;
        } else {
        	return null;
        }
	}

	/**
	 * Any exception while formatting, such as a result object that is not a Map, is logged and
	 * turned into null, so writeChannel sends nothing.
	 */
	protected byte[] prepareResultBuffer(Channel channel, Object writeObject, Context context) {
		try {
			String formatName = this.resolveFormatName(context);
			return this.formatStream((Map)writeObject, formatName, context);
		} catch (Exception e) {
			log.error("can't format returned packet for: " + resolveFormatName(context), e);
			return null;
		}
	}

	/**
	 * Writes one buffer to dumpPath/trsCode/, named by direction, thread and time: dumpPath /tmp,
	 * id T01 and a send on thread w-1 at 10:15:30 give /tmp/T01/snd_w-1_10_15_30. A null id puts
	 * the file directly under dumpPath, and a null buffer only creates the folder. mkdir makes
	 * just one level, so if dumpPath is absent the write fails. Write failures are printed, not
	 * thrown.
	 */
	private void dump(String trsCode, byte[] bytes, boolean sendFlag, Time time) {
		StringBuffer _sb = new StringBuffer(this.dumpPath);
		_sb.append('/')
			.append(trsCode == null ? "" : trsCode);
		String filePath = _sb.toString();
		File file = new File(filePath);
		if(!file.exists()){
			file.mkdir();
		}
		if(bytes != null){
			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(
						new StringBuffer(filePath)
							.append('/')
							.append(sendFlag ? "snd" : "rcv")
							.append("_")
							.append(Thread.currentThread().getName())
							.append("_")
							.append(time.toString().replace(':', '_'))
							.toString()
				);
				fout.write(bytes);
				fout.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fout != null) {
					try {
						fout.close();
					} catch (IOException _x) {
					}
				}
			}
		}
	}

    protected void writeChannel(Channel channel, Object writeObject, Context context) throws Exception {
		byte[] outBuffer = this.prepareResultBuffer(channel, writeObject, context);
		if(outBuffer != null) {
			if (this.debug) {
				if(singleLogFile){
					logger.info("send:"+(new String(outBuffer)));
				} else {
					// Both dumps share one timestamp, which pairs the request and reply files;
					// they are taken before streamFormatter runs, so the send file holds the reply
					// before that final wrapping.
					Time time = new Time(System.currentTimeMillis());
					this.dump(context == null ? null : context.getTransactionId(), rcvBufferTL.get(), false, time);
					this.dump(context == null ? null : context.getTransactionId(), outBuffer, true, time);
					// Cleared so a later reply on the same thread does not dump this request
					// again.
					rcvBufferTL.remove();
				}
			}
			// Final byte-level wrapping of the formatted reply, using the context's data map as
			// its context.
			if(streamFormatter != null){
				outBuffer = (byte[])streamFormatter.format(outBuffer,context.getDataMap());
			}
			this.writeStream(channel, outBuffer);
		}
	}

	protected void writeChannelForException(Channel channel, Exception e, Map errorMap) throws Exception {
        this.log.error("writeChannelForException", e);
        // Always uses defaultErrorFormat with no Context, so the per-transaction error formats
        // chosen by resolveFormatName do not apply here.
        byte[] outBuffer = this.formatStream(errorMap, this.defaultErrorFormat, null);
		if(outBuffer != null) {
			if (this.debug) {
				if(singleLogFile){
					logger.info("send:"+(new String(outBuffer)));
				} else {
					Time time = new Time(System.currentTimeMillis());
	    			// Without a transaction id, these dumps land directly in dumpPath.
	    			this.dump(null, rcvBufferTL.get(), false, time);
	    			this.dump(null, outBuffer, true, time);
	    			rcvBufferTL.remove();
				}
			}
			if(streamFormatter != null){
				outBuffer = (byte[])streamFormatter.format(outBuffer,null);
			}
			this.writeStream(channel, outBuffer);
		}
	}

	protected void writeStream(Channel channel, byte[] outBuffer) throws IOException {
		channel.getOutputStream().write(outBuffer);
		channel.getOutputStream().flush();
	}

	protected abstract Context createContext(String transactionCode,Map parameters,String identity,SessionManager sessionManager,Channel channel);

	/**
	 * Looks up the Transformer by name and formats dataMap, passing the same map as the
	 * transformer's context.
	 */
	protected byte[] formatStream(Map dataMap, String formatName, Context context)
			throws TransformException {
		Transformer trans = transformerFactory.getTransformer(formatName);
		return (byte[])trans.format(dataMap, dataMap);
	}

	protected abstract byte[] readStream(Channel channel) throws Exception;

	/**
	 * The parser name comes from parserResolver when one is set, else defaultParser. The optional
	 * parserContextResolver derives a context map from the same bytes; otherwise the transformer
	 * gets a null context.
	 */
	protected Object parseStream(Channel channel, byte[] inBuffer)
			throws TransformException {
		String parserName;
		if(this.parserResolver == null) {
			parserName = this.defaultParser;
		} else {
			parserName = this.parserResolver.getParser(channel, inBuffer);
		}
		Transformer trans = transformerFactory.getTransformer(parserName);
		Map context = null;
		if(parserContextResolver != null){
			context = parserContextResolver.getContext(inBuffer);
		}
		return trans.parse(new ByteArrayInputStream(inBuffer),context);
	}

	/**
	 * Reads the "tcp" entry of the transaction's channel settings: state 0 maps to its "success"
	 * key, 99999 to "error", and any other state n to "success" + n, so state 3 looks up
	 * "success3". A missing key yields null. Without such settings, only 99999 picks
	 * defaultErrorFormat and every other state uses defaultFormat.
	 */
	protected String resolveFormatName(Context context) {
		int state = context.getState();
		if (context.getTransactionConfig() != null
				&& context.getTransactionConfig().getChannels() != null
				&& context.getTransactionConfig().getChannels().get("tcp")!=null) {
			Map channelsetting = (Map) context.getTransactionConfig()
					.getChannels().get("tcp");
			// 0 - success , 99999 - error
			switch (state) {
			case 0:
				return (String) channelsetting.get("success");
			case 99999:
				return (String) channelsetting.get("error");
			default:
				return (String) channelsetting.get("success" + state);
			}
		} else {
			if (state == 99999) {
				return defaultErrorFormat;
			} else {
				return defaultFormat;
			}
		}
	}

	public ParserResolver getParserResolver() {
		return this.parserResolver;
	}

	public void setParserResolver(ParserResolver resolver) {
		this.parserResolver = resolver;
	}

	public String getDefaultFormat() {
		return this.defaultFormat;
	}

	public String getDefaultParser() {
		return this.defaultParser;
	}

	public TransformerFactoryInterface getTransformerFactory() {
		return this.transformerFactory;
	}

	public void setDefaultFormat(String format) {
		this.defaultFormat = format;
	}

	public void setDefaultParser(String parser) {
		this.defaultParser = parser;
	}

	public void setTransformerFactory(TransformerFactoryInterface factory) {
		this.transformerFactory = factory;
	}

	public String getDefaultErrorFormat() {
		return this.defaultErrorFormat;
	}

	public void setDefaultErrorFormat(String format) {
		this.defaultErrorFormat = format;
	}

	public void setParserContextResolver(ParserContextResolver resolver) {
		this.parserContextResolver = resolver;
	}

	public void setDumpPath(String path){
		this.dumpPath = path;
	}

	/**
	 * @param streamFormatter the streamFormatter to set
	 */
	public void setStreamFormatter(Formatter streamFormatter) {
		this.streamFormatter = streamFormatter;
	}

	/**
	 * @param streamParser the streamParser to set
	 */
	public void setStreamParser(Parser streamParser) {
		this.streamParser = streamParser;
	}

	/**
	 * @param copiedChannelAttrs the copiedChannelAttrs to set
	 */
	public void setCopiedChannelAttrs(List copiedChannelAttrs) {
		this.copiedChannelAttrs = copiedChannelAttrs;
	}

	/**
	 * @param pingHandler the pingHandler to set
	 */
	public void setPingHandler(PingHandler pingHandler) {
		this.pingHandler = pingHandler;
	}
}
