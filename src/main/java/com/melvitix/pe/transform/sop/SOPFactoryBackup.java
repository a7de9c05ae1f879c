/*
 * Builds and caches packet formatters that turn transaction maps into bytes and back. It works
 * from fixed-width layout files in a classpath folder and from per-transaction XML key files. A
 * static initializer reads folder paths from configure.properties, then loads the four header
 * segments and the ERR000 object once; every packet built later reuses those same Segment
 * instances. The public getters resolve a queue or transaction code through sop_alias.properties,
 * load the matching XML, build a packet from layout files and store it in one shared Hashtable.
 * Layout reading runs loadSegment or loadSOPObject into parseSegment, which recurses through
 * loadForm for grid lines.
 */
package com.melvitix.pe.transform.sop;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class SOPFactoryBackup {
  
  private static String sopPath;
  private static Hashtable cache;
  /**
   * Loaded once in the static block; clearCache does not reload this or the heads below.
   */
  private static SOPObject err000Object;
  private static Segment systemHead,cmtranHead,tranHead,cmtranRcvHead;
  
  private static String interfacePath,hostInterfacePath;
  
	public static FileProperties aliasProperties = null;
  
  static {
  	aliasProperties = new FileProperties("/sop_alias.properties");
  	FileProperties fileProperties = new FileProperties("/configure.properties");
  	sopPath = fileProperties.getProperty("SOPPath");
  	// Each path starts with '/', so the class-based resource lookups below resolve it from the
  	// classpath root; a missing key falls back to a default folder.
  	if(sopPath == null) sopPath = "/mapfile";

    interfacePath = fileProperties.getProperty("InterfacePath");  	
    if(interfacePath == null) interfacePath = "/interface";
    
    hostInterfacePath = fileProperties.getProperty("HostInterfacePath");  	
    if(hostInterfacePath == null) hostInterfacePath = "/fromhost";
    
    cache=new Hashtable();
    // All five loads share one try. A failure prints its stack trace and leaves that field and
    // every later one in this block null; for example, a missing ERR000 file also leaves all four
    // heads unset.
    try{
      err000Object = loadSOPObject("ERR000");
      systemHead = loadHead("system_head.cfg");
      cmtranHead = loadHead("cmtran_head.cfg");
      tranHead = loadHead("tran_head.cfg");
      cmtranRcvHead = loadHead("cmtran_rcv_head.cfg");
    }catch(Exception e){
      e.printStackTrace();
    }
  }  
  /**
   * Drops only built packets and per-transaction SOP objects, and the next getter call rebuilds
   * them from the files. The heads and ERR000 stay as they were loaded at startup.
   */
  public static void clearCache(){
    cache.clear();
  }
  /**
   * On a cache miss the queue name is looked up in sop_alias.properties. A name not starting with
   * '$' is a single transaction whose alias names one layout file. A '$' name is a group whose
   * alias is a comma list of member queue names.
   */
  public static Element getSOPFormatterForRequest(String queueName) throws SOPException{
    String key = new StringBuffer(String.valueOf(queueName)).append("@S").toString();
    SOPPacketTypeS pt = (SOPPacketTypeS)cache.get(key);
    if(pt != null)
      return pt;
    String alias = (String)aliasProperties.get(queueName); 
		if(alias == null)
      throw new SOPException(new StringBuffer("SOPFactory.getSOPFormatterForRequest: can't find alias for transaction:")
                             .append(queueName).toString());
		if(queueName.charAt(0) != '$'){
      // Reads t<queueName>.xml from the interface folder; its snd/keys element rewrites the field
      // dictionary of the freshly loaded layout.
      org.jdom.Element el = loadXml(new StringBuffer("t").append(queueName).toString(),interfacePath);
      if(el == null)
        throw new SOPException(new StringBuffer("SOPFactory.getSOPFormatterForRequest: can't get the xmlelement for the file ")
                               .append(interfacePath).append("/").append("t").append(queueName).toString());
      org.jdom.Element snd = el.getChild("snd");
      org.jdom.Element keys = snd.getChild("keys");
			SOPPacketTypeS pt1 = getSOPPacketTypeS(alias, keys);
      cache.put(key,pt1);
			return pt1;      
		}else{
			// Each member is resolved through its own alias and XML file, and packets are added in
			// listed order: an alias "A,B" yields the packet for A, then the one for B.
			SOPPacketTypeSS pts=new SOPPacketTypeSS();
			StringTokenizer st=new StringTokenizer(alias,",");
			while(st.hasMoreTokens()){
        String qname = st.nextToken();
				String a = (String)aliasProperties.get(qname); 
        if(a == null)
          throw new SOPException(new StringBuffer("SOPFactory.getSOPFormatterForRequest: can't find alias for transaction:")
                                 .append(qname).toString());
        org.jdom.Element el = loadXml(new StringBuffer("t").append(qname).toString(),interfacePath);
        if(el == null)
          throw new SOPException(new StringBuffer("SOPFactory.getSOPFormatterForRequest: can't get the xmlelement for the file ")
                                 .append(interfacePath).append("/").append("t").append(qname).toString());
				org.jdom.Element snd = el.getChild("snd");
				org.jdom.Element keys = snd.getChild("keys");
				pts.addPacket(getSOPPacketTypeS(a,keys));
			}
      cache.put(key,pts);
			return pts;
		}
  }
  /**
   * Unlike the request path, a single transaction gets a packet with no SOP objects, because the
   * empty alias yields no tokens. The reply names its objects at parse time, so only the rcv/keys
   * element is stored for SOPPacketTypeR.parse to apply.
   */
  public static Element getSOPFormatterForResponse(String queueName) throws SOPException{
    String key = new StringBuffer(String.valueOf(queueName)).append("@R").toString();
		SOPPacketTypeR pt = (SOPPacketTypeR)cache.get(key);
    if(pt != null)
      return pt;
		String alias = (String)aliasProperties.get(queueName); 
		if(alias == null) 
      throw new SOPException(new StringBuffer("SOPFactory.getSOPFormatterForResponse: can't find alias for transaction:")
                             .append(queueName).toString());

		if(queueName.charAt(0) != '$'){
      org.jdom.Element el = loadXml(new StringBuffer("t").append(queueName).toString(),interfacePath);
      if(el == null)
        throw new SOPException(new StringBuffer("SOPFactory.getSOPFormatterForResponse: can't get the xmlelement for the file ")
                               .append(interfacePath).append("/").append("t").append(queueName).toString());
			org.jdom.Element rcv = el.getChild("rcv");
			org.jdom.Element keys = rcv.getChild("keys");
			SOPPacketTypeR pt1 = createSOPPacketTypeR("",keys);
      // The cache key doubles as the transaction name, which SOPPacketTypeR.parse passes to its
      // factory's loadSOPObjectFromCache.
      pt1.setTransName(key);
      pt1.setXmlElement(keys);
      cache.put(key,pt1);
			return pt1;
		}else{
			// A group response keeps xmlElement null, which makes parse collect each reply object
			// into a $packets list. Keys are stored per member under characters 1 to 4 of its
			// alias: alias "O12340" is stored under "1234", matching the substring that parse
			// takes from each object name.
			pt = createSOPPacketTypeR("",(org.jdom.Element)null);
			pt.setXmlElement(null);
      pt.setTransName(key);
			StringTokenizer st=new StringTokenizer(alias,",");
			while(st.hasMoreTokens()){
        String qname = st.nextToken();
				String a = (String)aliasProperties.get(qname);
				if(a == null) 
          throw new SOPException(new StringBuffer("SOPFactory.getSOPFormatterForResponse: can't find alias for transaction:")
                                 .append(qname).toString());
        org.jdom.Element el = loadXml(new StringBuffer("t").append(qname).toString(),interfacePath);
        if(el == null)
          throw new SOPException(new StringBuffer("SOPFactory.getSOPFormatterForResponse: can't get the xmlelement for the file ")
                                 .append(interfacePath).append("/").append("t").append(qname).toString());
        org.jdom.Element rcv = el.getChild("rcv");
        org.jdom.Element keys = rcv.getChild("keys");
        pt.addXmlElement(a.substring(1,5),keys);
			}
      cache.put(key,pt);
			return pt;
		}
  }  
  
  /**
   * The transaction code is the 4 bytes right after the system and common transaction heads; heads
   * of 30 and 40 bytes put it at offsets 70 to 73. It is decoded with the platform default
   * charset, and an input shorter than the heads plus 4 makes arraycopy throw.
   */
  public static String getTranCodeForRequestFromHost(byte[] inputStream){
    int pos = systemHead.length() + cmtranHead.length();
    byte[] tmp = new byte[4];
		System.arraycopy(inputStream,pos,tmp,0,4);
    return new String(tmp);
  }
  
  public static SOPPacketTypeS getSOPFormatterForRequestFromHost(String tranCode) throws SOPException{
    // The layout alias is O + code + 0, so code 1234 gives O12340; the keys come from the rcv
    // section of h1234.xml in the host folder.
    String alias = new StringBuffer("O").append(tranCode).append('0').toString();
    String transName = tranCode;
    String key = new StringBuffer("H").append(transName).append("@S").toString();
		SOPPacketTypeS pt=(SOPPacketTypeS)cache.get(key);
    if(pt != null)
      return pt;
		org.jdom.Element el = loadXml(new StringBuffer("h").append(transName).toString(), hostInterfacePath);
		if(el == null)
      throw new SOPException(new StringBuffer("SOPFactory.getSOPFormatterForRequestFromHost: can't get the xmlelement for the file ")
                             .append(hostInterfacePath).append("/").append("h").append(transName).toString());
		org.jdom.Element rcv = el.getChild("rcv");
    SOPPacketTypeS pt1 = getSOPPacketTypeS(alias, rcv.getChild("keys"));
		cache.put(key,pt1);
		return pt1;
  }
  
  /**
   * The snd section of h<transName>.xml supplies the keys, and the alias, a comma list of SOP
   * object names, fixes which objects are formatted and in what order. The XML is loaded before
   * the alias is checked, so a missing XML is reported first.
   */
  public static SOPPacketTypeR getSOPFormatterForResponseToHost(String transName) throws SOPException{
    String key = new StringBuffer("H").append(transName).append("@R").toString();
		SOPPacketTypeR pt=(SOPPacketTypeR)cache.get(key);
    if(pt != null)
      return pt;

		org.jdom.Element el = loadXml(new StringBuffer("h").append(transName).toString(), hostInterfacePath);
		if(el == null)
      throw new SOPException(new StringBuffer("SOPFactory.getSOPFormatterForResponseToHost: can't get the xmlelement for the file ")
                             .append(hostInterfacePath).append("/").append("h").append(transName).toString());
		org.jdom.Element snd = el.getChild("snd");
		org.jdom.Element keys = snd.getChild("keys");
		String alias = (String)aliasProperties.get(transName);
		if(alias == null)
      throw new SOPException(new StringBuffer("SOPFactory.getSOPFormatterForResponseToHost: can't find alias for transaction:")
                             .append(key).toString());
		SOPPacketTypeR pt1 = createSOPPacketTypeR(alias,keys);
    pt1.setTransName(key);
		cache.put(key,pt1);
		return pt1;
  }
  
  /**
   * Built from the ERR000 layout with no key rewrite, since no XML file is read for it.
   */
  public static SOPPacketTypeR getSOPERR000ForResponseToHost() throws SOPException{
    String key = "HERR000@R";
		SOPPacketTypeR pt=(SOPPacketTypeR)cache.get(key);
    if(pt != null)
      return pt;
		SOPPacketTypeR pt1 = getSOPPacketTypeR("ERR000");
		cache.put(key,pt1);
		return pt1;
  }
  
  
  public static SOPPacketTypeS getSOPPacketTypeS(String alias,org.jdom.Element keys) throws SOPException{
    SOPPacketTypeS sopPacketTypeS = getSOPPacketTypeS(alias);
		sopPacketTypeS.changeDict(keys);
		return sopPacketTypeS;
	}
	
	/**
	 * Creates a new packet on every call. The three heads are the static Segment instances
	 * themselves, so any state a head keeps is shared by every packet. The data layout is read as
	 * a window ('W') file.
	 */
	public static SOPPacketTypeS getSOPPacketTypeS(String alias) throws SOPException{
    SOPPacketTypeS sopPacketTypeS = new SOPPacketTypeS();
    sopPacketTypeS.setSystemHead(getSystemHead());
		sopPacketTypeS.setPublicHead(getCmtranHead());
		sopPacketTypeS.setTranHead(getTranHead());
		
		Segment segment = loadSegment(alias, 'W');
    sopPacketTypeS.setData(segment);
    return sopPacketTypeS;
	}	
	
	private static SOPPacketTypeR createSOPPacketTypeR(String alias,org.jdom.Element keys) throws SOPException{
    SOPPacketTypeR sopPacketTypeR = getSOPPacketTypeR(alias);
		sopPacketTypeR.changeDict(keys);
		return sopPacketTypeR;
	}
	
	/**
	 * Uses the receive-side common head as the transaction head. Each comma token is loaded fresh
	 * from its file, bypassing the cache, and appended in order; an empty alias yields a packet
	 * with no objects.
	 */
	public static SOPPacketTypeR getSOPPacketTypeR(String alias) throws SOPException{
    SOPPacketTypeR sopPacketTypeR = new SOPPacketTypeR();
    sopPacketTypeR.setSystemHead(getSystemHead());
    sopPacketTypeR.setTranHead(getCmtranRcvHead());
		StringTokenizer st = new StringTokenizer(alias,",");
		while(st.hasMoreTokens()){
      String name = st.nextToken();
			SOPObject sopObject = loadSOPObject(name);
      sopPacketTypeR.addObject(sopObject);
		}
		return sopPacketTypeR;
	}
  
	
	private static Segment getSystemHead() throws SOPException{
    return systemHead;
	}
  
	private static Segment getCmtranHead() throws SOPException{
    return cmtranHead;
	}

	private static Segment getTranHead() throws SOPException{
    return tranHead;
	}
  
	private static Segment getCmtranRcvHead() throws SOPException{
    return cmtranRcvHead;
	}
	
	public static SOPObject loadERR000() throws SOPException {
    return err000Object;
	}

	/**
	 * Head files have no header line. Every line becomes one field, read as name, length, type,
	 * with tokens split on spaces or tabs. A missing resource makes InputStreamReader throw, which
	 * is rethrown as SOPException with the file name.
	 */
	private static Segment loadHead(String sopName) throws SOPException{
		BufferedReader in = null;
		try{
      String name = new StringBuffer(sopPath).append('/').append(sopName).toString();
			in = new BufferedReader(new InputStreamReader(aliasProperties.getClass().getResourceAsStream(name)));

			String line;
			Segment segment=new Segment();
			while((line=in.readLine())!=null){
				int i=0;
				StringTokenizer st=new StringTokenizer(line," \t");
        FixedLenField field = new FixedLenField();
        while(st.hasMoreTokens()){
					String token=st.nextToken();
					if(i == 0){
						field.setName(token);
					}else if(i == 1){
						field.setLen(Integer.parseInt(token));
					}else if(i == 2){
            field.setType(token.charAt(0));
            if(field.getType() == 'I')
              field.setLen(2);
						break;
					}
					i++;
				}//while
				// Lines with fewer than three tokens, blank ones included, still add a field with
				// whatever values were set.
				segment.addField(field);
			}//while
			in.close();
			return segment;
		}catch(Exception e){
			throw new SOPException(new StringBuffer("SOP SOPFactory.loadHead error: ").append(sopName).append(e).toString());
		}finally{
			closeReader(in);
		}
	}
	
	private static Segment loadSegment(String sopName, char type) throws SOPException{
		BufferedReader in = null;
		try{
      String name = new StringBuffer(sopPath).append('/').append(sopName).toString();
			//根据文件格式转换成对象
			in = new BufferedReader(new InputStreamReader(aliasProperties.getClass().getResourceAsStream(name)));

			String line=in.readLine();
			if(line == null)
        throw new SOPException(new StringBuffer("SOP SOPFactory.loadSegment error: empty content").append(sopName).toString());
			
			// Only this first line is checked, and its WINDOW or PRINTER word is not used here;
			// the caller's type decides the field classes.
			if(!line.startsWith("WINDOW") & !line.startsWith("PRINTER"))
				throw new SOPException(new StringBuffer("SOP SOPFactory.loadSegment error: invalid file header").append(sopName).append(line).toString());

      Segment segment=parseSegment(in,type);
			in.close();
			return segment;
		}catch(Exception e){
			// SOPExceptions thrown above are caught here too, so their messages get wrapped a
			// second time with the file name.
			throw new SOPException(new StringBuffer("SOP SOPFactory.loadSegment error: ").append(sopName).append(e).toString());
		}finally{
			closeReader(in);
		}
	}
	/**
	 * Reads the rest of the stream, one field per line. Token 0 is FLD:name for a plain field or
	 * GRD:alias for a nested form loaded from the file named alias; token 1 is the length and
	 * token 2 the type. Window fields stop there, while printer fields take position from tokens 9
	 * and 10 and mode from token 11, skipping tokens 3 to 8.
	 */
	private static Segment parseSegment(BufferedReader in,char type) throws SOPException{
		try{
			Segment segment=new Segment();
			String line;
			while((line=in.readLine())!=null){
				int i=0;
				StringTokenizer st=new StringTokenizer(line," \t");
				Element obj=null;
				while(st.hasMoreTokens()){
					String token=st.nextToken();
					if(i == 0){
						if(token.startsWith("FLD:")){
              if(type == 'W')
                obj = new VariableField();
              else
                obj = new PrinterVariableField();
							((Field)obj).setName(token.substring(4));
						}else if(token.startsWith("GRD:")){
							// The rest of a grid line is ignored; the form's fields come from its
							// own file, parsed with the same type.
							obj=loadForm(token.substring(4),type);
							break;
						}else{
              throw new SOPException(new StringBuffer("SOP SOPFactory.loadSegment error: invalid prefix").append(line).toString());
            }
					}else if(i == 1){
						((Field)obj).setLen(Integer.parseInt(token));
					}else if(i == 2){
            ((Field)obj).setType(token.charAt(0));
            if(((Field)obj).getType() == 'I')
              ((Field)obj).setLen(2);
            if(type == 'W')
              break;
					}else if(i == 9){
						((PrinterVariableField)obj).setX(Integer.parseInt(token));
					}else if(i == 10){
						((PrinterVariableField)obj).setY(Integer.parseInt(token));
					}else if(i == 11){
						((PrinterVariableField)obj).setMode(Integer.parseInt(token));
					}
					i++;
				}//while
				segment.addField(obj);
			}//while
			return segment;
		}catch(Exception e){
			throw new SOPException(new StringBuffer("SOP SOPFactory.loadSegment error: ").append(e).toString());
		}
	}
	/**
	 * The form class follows the type: a window form for W, a printer form for anything else.
	 */
	private static SOPForm loadForm(String alias,char type) throws SOPException{
		try{
			SOPForm form;
			if(type == 'W')
				form=new SOPForm();
			else
				form=new SOPPrinterForm();
			form.setName(alias);
			form.setSegment(loadSegment(alias, type));
			return form;
		}catch(Exception e){
			throw new SOPException(new StringBuffer("SOP SOPFactory.loadForm error: ").append(alias).append(e).toString());
		}
	}
  /**
   * The cache key is the transaction name followed by the object name, so each transaction keeps
   * its own instance, and SOPPacketTypeR.parse changes that instance's dictionary with the
   * transaction's keys. A null transaction name becomes the text "null" in the key.
   */
  public static SOPObject loadSOPObjectFromCache(String sopName,String responseTransName) throws SOPException {
    SOPObject sopObject=(SOPObject)cache.get(new StringBuffer(String.valueOf(responseTransName)).append(sopName).toString());
    if(sopObject != null)
      return sopObject;
    sopObject = loadSOPObject(sopName);
    cache.put(new StringBuffer(String.valueOf(responseTransName)).append(sopName).toString(),sopObject);
    return sopObject;
  }
  
	/**
	 * Unlike loadSegment, the header word here picks window or printer parsing, and an empty file
	 * returns null instead of throwing. Each call builds a new object.
	 */
	public static SOPObject loadSOPObject(String sopName) throws SOPException {
		BufferedReader in = null;
		try {
      String name = new StringBuffer(sopPath).append('/').append(sopName).toString();
			in = new BufferedReader(new InputStreamReader(aliasProperties.getClass().getResourceAsStream(name)));

			String line;
			line=in.readLine();
			if(line == null)
				return null;
			char type;
			SOPObject sopObject;
			if(line.startsWith("WINDOW")){
        type = 'W';
				sopObject=new SOPWindowObject();
			}else if(line.startsWith("PRINTER")){
        type = 'P';
				sopObject=new SOPPrinterObject();
			}else{
				throw new SOPException(new StringBuffer("SOP SOPFactory.loadSOPObject error: invalid format").append(sopName).toString());
			}

      Segment segment=parseSegment(in,type);
			sopObject.setSegment(segment);
			sopObject.setName(sopName);
			return sopObject;
		}catch(Exception e){
			throw new SOPException(new StringBuffer("SOP SOPFactory.loadSOPObject error: ").append(sopName).append(e).toString());
		}finally{
			closeReader(in);
		}
	}
  private static void closeReader(BufferedReader in){
    if(in != null)
      try{ in.close(); }catch(Exception e){}
  }
  /**
   * Loads <path>/<xmlName>.xml from the classpath without validation and returns its root element.
   * A missing resource or a JDOMException yields null, which every caller turns into a
   * SOPException.
   */
  private static org.jdom.Element loadXml(String xmlName,String path){
    //用SAXBuilder解析xml
    SAXBuilder builder=new SAXBuilder();
    builder.setValidation(false);//不进行验证
    Document doc=null;
    String name = new StringBuffer(path).append('/').append(xmlName).append(".xml").toString();
    try {
      URL url=builder.getClass().getResource(name);
      if(url == null)
        return null;
      doc=builder.build(url.toString());
      org.jdom.Element rootEl=doc.getRootElement();
      return rootEl;
    } catch (JDOMException e) {
      System.err.println(new StringBuffer("load XML failed:").append(name).toString());
      e.printStackTrace();
      return null;
    }
  }  
}
