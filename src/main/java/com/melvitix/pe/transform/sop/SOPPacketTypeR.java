/*
 * Converts between a transaction map and a reply byte packet. format writes the system head,
 * transaction head and added SOP objects; parse reads the two heads, then the SOP objects the
 * reply itself names. The packet keeps the heads, an ordered object list, and either one XML keys
 * element or a map of them by four-character code, and which of these is set decides how parse
 * lays out its result. The factory must be supplied through setSOPFactory before parse, since
 * reply objects and the ERR000 object are loaded through it.
 */
package com.melvitix.pe.transform.sop;

import com.melvitix.pe.transform.TransformException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SOPPacketTypeR implements Element, SOPFactoryAware{
  private Segment systemHead;
  private Segment tranHead;
  private ArrayList packets;
  private org.jdom.Element xmlElement=null;
  private HashMap xmlElements=null;
  private String transName;
  private SOPFactory sopFactory;
	public SOPPacketTypeR(){
		packets=new ArrayList();
	}
	/**
	 * The input must be a Map, and it is changed because SYSLENGTH is added to it. With 100 object
	 * bytes, a 50-byte transaction head and a 30-byte system head, SYSLENGTH is 180. The output is
	 * the system head, then the transaction head, then the objects in added order.
	 */
	public Object format(Object inputObject,Map tps) throws TransformException {
		if(!(inputObject instanceof Map))
      throw new TransformException("SOPPacketTypeS.format error: invalid input type");
		
		try{
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			for(Iterator it=packets.iterator();it.hasNext();){
        Element packet=(Element)it.next();
  			out.write((byte[])packet.format(inputObject,tps));
  		}
			byte[] tran=(byte[])tranHead.format(inputObject,tps);
			// the system head carries the total length, so it is formatted last
			int sysLength=out.size()+tranHead.length()+systemHead.length();
			((Map)inputObject).put("SYSLENGTH",new Integer(sysLength));
			ByteArrayOutputStream result=new ByteArrayOutputStream();
			result.write((byte[])systemHead.format(inputObject,tps));
			result.write(tran);
			out.writeTo(result);
			return result.toByteArray();
		}catch(Exception e){
      e.printStackTrace();
      throw new TransformException(
        new StringBuffer("SOPPacketTypeR.format error: ").append(e).toString());
		}
	}
	
	/**
	 * The input must be a ByteArrayInputStream positioned at the packet start. Taking available()
	 * before the heads lets headerAvailable minus available() count the bytes consumed, heads
	 * included, which is compared with SYSLENGTH.
	 */
	public Object parse(Object inputStream, Map tps) throws TransformException {
    InputStream in=(InputStream)inputStream;
    int headerAvailable=((ByteArrayInputStream)in).available();
    Map sysHead=(Map)systemHead.parse(in,tps);
    Map tran=(Map)tranHead.parse(in,tps);
    String tpu_retcode=(String)tran.get("TPU_RETCODE");
    // On the success code, the transaction head is merged into the system head map. Objects are
    // then read until SYSLENGTH bytes are consumed, the stream ends, or a zero length byte
    // appears. Each object is a one-byte unsigned name length (0 to 255), the name, then that
    // object's own fields.
    if(tpu_retcode.equals("AAAAAAA")){
      sysHead.putAll(tran);
      int syslength = ((Integer)sysHead.get("SYSLENGTH")).intValue();
      try{
        // Single-transaction mode: every object's fields are merged flat into the result, so a
        // later object overwrites equal keys from an earlier one.
        if(getXmlElement() != null){
          byte[] tmp=new byte[1];
          while((headerAvailable - in.available() < syslength) && (in.read(tmp) > 0)){
            int len=tmp[0] & 0xff;
            if(len <= 0)
              return sysHead;
            byte[] name=new byte[len];
            in.read(name);
            String str = new String(name);
            Element sopOjbectName = (Element)sopFactory.loadSOPObjectFromCache(str,transName);
            org.jdom.Element xmlKey=getXmlElement();
            if(xmlKey != null)
              sopOjbectName.changeDict(xmlKey);
            Map sopObject=(Map)sopOjbectName.parse(in,tps);
            sysHead.putAll(sopObject);
          } 
        }else{
          // Group mode: each object's map is appended to the $packets list in arrival order.
          // Characters 1 to 4 of the object name pick the keys element, so name O12340 uses the
          // entry under 1234; an unknown code leaves the dictionary as it is. Names shorter than
          // five characters throw, which is reported as a parse error.
          ArrayList l = new ArrayList(2);
          sysHead.put("$packets",l);
          byte[] tmp=new byte[1];
          while((headerAvailable - in.available() < syslength) && (in.read(tmp) > 0)){
            int len=tmp[0] & 0xff;
            if(len <= 0)
              return sysHead;
            byte[] name=new byte[len];
            in.read(name);
            String str = new String(name);
            String key = str.substring(1,5);
            Element sopOjbectName = (Element)sopFactory.loadSOPObjectFromCache(str,transName);
            if(xmlElements != null){
              org.jdom.Element xmlKey=(org.jdom.Element)xmlElements.get(key);
              if(xmlKey != null)
                sopOjbectName.changeDict(xmlKey);
            }
            Map sopObject=(Map)sopOjbectName.parse(in,tps);
            l.add(sopObject);
          } 
        }
      }catch(Exception e){
        // Logs how many bytes had been consumed when the failure occurred.
        System.err.println(new StringBuffer("Currenct parse pos:").append(headerAvailable - ((ByteArrayInputStream)in).available()).toString());
        throw new TransformException(
          new StringBuffer("SOPPacketTypeR.parse error:")
                                       .append(((ByteArrayInputStream)in).available())
                                       .append(e).toString());
      }
      return sysHead;
    }else{
      sysHead.putAll(tran);
      try{
        byte[] tmp=new byte[1];
        in.read(tmp);
        int len=tmp[0] & 0xff;
        byte[] name=new byte[len];
        in.read(name);
      }catch(Exception e){
        throw new TransformException(
          new StringBuffer("SOPWindowObject.parse error: can't read ERR000 object")
          .append(e).toString());
      }
      Element sopObject = (Element)sopFactory.loadERR000();
      Map obj=(Map)sopObject.parse(in,tps);
      sysHead.putAll(obj);
      return sysHead;
    }
    
	}
  public String getName(){
    return null;
  }
	public void addObject(SOPObject object){
		packets.add(object);
	}
	
  public static void main(String[] args) {
  }

  public Segment getSystemHead() {
    return systemHead;
  }

  public Segment getTranHead() {
    return tranHead;
  }

  public void setSystemHead(Segment segment) {
		systemHead=segment;
  }

  public void setTranHead(Segment segment) {
		tranHead=segment;
  }
  
  public int length() {
    return 0;
  }
  /**
   * Forwards the keys to every added object; a packet with no objects added is left unchanged.
   */
  public void changeDict(Object keys){
    for(Iterator it=packets.iterator();it.hasNext();){
      Element packet=(Element)it.next();
      packet.changeDict(keys);
    }
  }
  public org.jdom.Element getXmlElement() {
    return xmlElement;
  }

  public void setXmlElement(org.jdom.Element element) {
    xmlElement = element;
  }
  /**
   * Creates the map on first use; a repeated key replaces the earlier element.
   */
  public void addXmlElement(String key,org.jdom.Element element){
    if(xmlElements == null)
      xmlElements = new HashMap();
    xmlElements.put(key,element);
  }
  public String getTransName() {
    return transName;
  }

  public void setTransName(String transName) {
    this.transName = transName;
  }

  /* (non-Javadoc)
   * @see com.melvitix.pe.transform.sop.SOPFactoryAware#setSOPFactory(com.melvitix.pe.transform.sop.SOPFactory)
   */
  public void setSOPFactory(SOPFactory sopFactory) {
    this.sopFactory = sopFactory;
  }
}
