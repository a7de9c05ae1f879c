/*
 * Reads a framed packet from the channel stream. A fixed-length head is read first, the length
 * field at offsetOfLengthField is parsed by a VariableCounter, and the rest of the packet is read
 * into one buffer sized from that length. Flags decide whether the length counts the head
 * (headIncluded), whether the head is kept in the returned buffer (abandonHead), and whether a
 * signature follows the data (digitalSignature). When the head is dropped on input,
 * prepareResultBuffer rebuilds one on output with a freshly formatted length field.
 * afterPropertiesSet must run before any read or write, since it creates the VariableCounter.
 */
package com.melvitix.pe.channel.stream;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.comm.Channel;
import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.VariableCounter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.springframework.beans.factory.InitializingBean;

public abstract class AbstractDefaultHandler extends AbstractHandler implements InitializingBean{
	private int headLength;
	// lengthAdjust 用来调整计算出的包总长度
	private int lengthAdjust = 0;
	/**
	 * Start of the length field within the head; parsing reads from here to the end of the head.
	 */
	private int offsetOfLengthField;

	private String type;

	private String encoding;

	private boolean headIncluded = true;
	
	/**
	 * When true, the head is read and parsed but left out of the returned buffer.
	 */
	private boolean abandonHead = false;
	// 支持数字签名
	private boolean digitalSignature = false;
	
	/**
	 * Index in the head of the byte that tells whether a signature follows; it is read only when
	 * digitalSignature is true.
	 */
	private int offsetOfSignatureSwitch;

	private VariableCounter variableCounter;

	private static final int READ_CHUNK_SIZE = 8192;

	@Override
	protected byte[] readStream(Channel channel) throws Exception {
		InputStream input = channel.getInputStream();
		byte[] originBuffer;
		byte[] headBuffer = new byte[headLength];
		int offset = 0;
		int length;
		// A stream read may return fewer bytes than asked for, so the loop repeats until the head
		// is complete.
		while (offset < headLength) {
			length = input.read(headBuffer, offset, headLength - offset);
			if (length < 0) {
				// 默认抛出异常，可通过系统属性改为返回null
				boolean throwException = Boolean.valueOf(System.getProperty("com.melvitix.pe.socket.broken.throwexception", "true"));
				if (debug && log.isDebugEnabled()) {
					log.debug("client " + channel.getAttribute("tcpchannel.ip") + " is broken while reading head");
				}
				if (throwException) {
					throw new CommunicationException("invalid_packet_head");
				} else {
					return null;
				}
			}
			offset += length;
		}

		//处理头部
		ByteArrayInputStream bi = new ByteArrayInputStream(headBuffer, getOffsetOfLengthField(), headLength - getOffsetOfLengthField());
		try {
			//取得包长度字段的值
			Integer packetLength = (Integer) variableCounter.parse(bi, null);
			
			int keptHeadLength = headLength;
			long totalLength;
			// Example with headLength 8, a length field of 100 and lengthAdjust 0: keeping an
			// included head gives 100 bytes with the head first; a head not included gives 108.
			// Abandoning an included head gives 92 body bytes; abandoning a head that is not
			// included gives 100.
			if (headIncluded) {
				if(!abandonHead){
					totalLength = (long) packetLength + lengthAdjust;
				}else{
					totalLength = (long) packetLength - headLength + lengthAdjust;
					keptHeadLength = 0;//设置包头长度为0，包头不拷贝到originBuffer中
				}
			} else {
				if(!abandonHead){
					totalLength = (long) packetLength + headLength + lengthAdjust;
				}else{
					totalLength = (long) packetLength + lengthAdjust;
					keptHeadLength = 0;//设置包头长度为0，包头不拷贝到originBuffer中
				}
			}
			// Long arithmetic lets this check catch sums past Integer.MAX_VALUE; a total below the
			// kept head length is rejected too.
			if (totalLength < keptHeadLength || totalLength > Integer.MAX_VALUE) {
				throw new CommunicationException("invalid_packet_head");
			}

			//拷贝有效包头并读取剩余数据
			originBuffer = readFully(input, headBuffer, keptHeadLength, (int) totalLength,
					"the length of packet should be :", " but encounter eof at offset:", "invalid_packet_data");
			if(isDigitalSignature()) {
				// Read from headBuffer, which still holds the full head even when abandonHead drops
				// the head from originBuffer.
				byte signatureSwitch = headBuffer[getOffsetOfSignatureSwitch()];
				// Any byte other than 'Y' means no signature, and reading stops after the packet
				// data.
				if(signatureSwitch == (byte)'Y'){//'Y'为字节类型ASCII码
					//签名长度字段 8 字节
					// Reads until all 8 bytes are in; end of stream before that fails with
					// invalid_signature_head.
					byte[] signatureLengthBytes = readFully(input, new byte[0], 0, 8,
							"the length of signature head should be :", " but encounter eof at offset:", "invalid_signature_head");
					// The 8 bytes are decoded with the platform charset and trimmed, so padded
					// text such as "     128" gives 128.
					int signatureLength = Integer.parseInt(new String(signatureLengthBytes).trim());
					if (signatureLength < 0) {
						throw new CommunicationException("invalid_signature_head");
					}
					byte[] signatureBuffer = readFully(input, new byte[0], 0, signatureLength,
							"the length of signature should be :", " but encounter eof at signatureOffset:", "invalid_signature_data");
					// The data and signature go to channel attributes; the returned buffer holds
					// the same data without the signature.
					channel.setAttribute("dataPart", originBuffer);
					channel.setAttribute("signaturePart", signatureBuffer);
				}
			}
			
		} catch (TransformException te) {
			// A parse failure of the length field surfaces as a CommunicationException carrying
			// the transformer's message key.
			throw new CommunicationException(te.getMessageKey());
		}
		return originBuffer;
	}

	/**
	 * Reads until the array holds totalLength bytes, the first prefixLength of them copied from
	 * prefix. If the stream ends first, it logs the two labels with the expected length and
	 * offset, then throws errorCode.
	 */
	private byte[] readFully(InputStream input, byte[] prefix, int prefixLength, int totalLength,
			String lengthLabel, String offsetLabel, String errorCode) throws Exception {
		// Starts at READ_CHUNK_SIZE bytes, or the prefix size if larger, capped at totalLength,
		// and doubles up to totalLength. For 20000 bytes and a prefix of 8 it grows 8192, 16384,
		// 20000; a totalLength of 0 returns an empty array without reading.
		byte[] buffer = new byte[Math.min(totalLength, Math.max(prefixLength, READ_CHUNK_SIZE))];
		System.arraycopy(prefix, 0, buffer, 0, prefixLength);
		int offset = prefixLength;
		while (offset < totalLength) {
			if (offset == buffer.length) {
				buffer = Arrays.copyOf(buffer, (int) Math.min((long) totalLength, (long) buffer.length * 2));
			}
			int length = input.read(buffer, offset, buffer.length - offset);
			if (length < 0) {
				log.error(lengthLabel + totalLength + offsetLabel + offset);
				throw new CommunicationException(errorCode);
			}
			offset += length;
		}
		return buffer;
	}

	/**
	 * With abandonHead, the superclass body is placed after headLength zero bytes and only the
	 * length field is filled in. For example, a 50-byte body with headLength 8 gets a length of 58
	 * when headIncluded, otherwise 50.
	 */
	@Override
	protected byte[] prepareResultBuffer(Channel channel, Object writeObject, Context context) {
		if(!abandonHead){
			return super.prepareResultBuffer(channel, writeObject, context);
		}else{
			// 丢弃包头时，输出前重新组装包头
			byte[] outBuffer = super.prepareResultBuffer(channel, writeObject, context);
			if (outBuffer == null) {
				return null;
			}
			byte[] returnBuffer = new byte[headLength + outBuffer.length];
			System.arraycopy(outBuffer, 0, returnBuffer, headLength, outBuffer.length);
			
			// 将packetLength加入head
			int packetLength;
			if(headIncluded){
				packetLength = outBuffer.length + headLength;
			}else{
				packetLength = outBuffer.length;
			}
			
			try {
				// A formatting failure is logged and null is returned.
				byte[] lengthBuffer =  (byte[])variableCounter.format(new Integer(packetLength),null);
				System.arraycopy(lengthBuffer,0, returnBuffer, getOffsetOfLengthField(), lengthBuffer.length);
			} catch (TransformException te) {
				log.error(te);
				return null;
			}
			
			return returnBuffer;
		}
		
	}

	public String getEncoding() {
		return encoding;
	}

	public boolean isHeadIncluded() {
		return headIncluded;
	}

	public int getHeadLength() {
		return headLength;
	}

	public int getOffsetOfLengthField() {
		return offsetOfLengthField;
	}

	public String getType() {
		return type;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setHeadIncluded(boolean headIncluded) {
		this.headIncluded = headIncluded;
	}

	public void setHeadLength(int headLength) {
		this.headLength = headLength;
	}

	public void setOffsetOfLengthField(int offsetOfLengthField) {
		this.offsetOfLengthField = offsetOfLengthField;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Spring calls this after the setters run, so type and encoding must be set by then; changing
	 * them later does not reach the counter.
	 */
	public void afterPropertiesSet() throws Exception {
		variableCounter = new VariableCounter();
		variableCounter.setName("TcpTranport");
		variableCounter.setType(getType());
		variableCounter.setEncoding(getEncoding());
	}
	
	public boolean isDigitalSignature() {
		return digitalSignature;
	}

	public int getOffsetOfSignatureSwitch() {
		return offsetOfSignatureSwitch;
	}
	
	public void setDigitalSignature(boolean digitalSignature) {
		this.digitalSignature = digitalSignature;
	}

	public void setOffsetOfSignatureSwitch(int offsetOfSignatureSwitch) {
		this.offsetOfSignatureSwitch = offsetOfSignatureSwitch;
	}
	public void setAbandonHead(boolean abandonHead) {
		this.abandonHead = abandonHead;
	}
	public void setLengthAdjust(int lengthAdjust) {
		this.lengthAdjust = lengthAdjust;
	}
}
