/*
 * Converts a list of records to a byte block and back: a one-byte name length and the name, a
 * one-byte row count, a one-byte column count, then each row as encoded by the Segment. format and
 * parse mirror this layout, so the Segment must be set before either is called.
 */
package com.melvitix.pe.transform.sop;

import com.melvitix.pe.transform.IOUtils;
import com.melvitix.pe.transform.TransformException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SOPForm implements Element{
	private Segment segment;
  private String name;
	public Object format(Object inputObject, Map tps) throws TransformException {
		if(segment == null)
			throw new TransformException("SOP SOPForm.format error: segment definition is null");
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		// Only a List is accepted; any other input, null included, raises a TransformException.
		if(inputObject instanceof List){
			List a = (List)inputObject;
			try{
        // getBytes uses the platform default charset, as does the String built from the name in
        // parse.
        byte[] name = getName().getBytes();
        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so the name length, row
        // count and column count each fit in 0 to 255.
        out.write(name.length);
        out.write(name);
				int row=a.size();
				int col=segment.size();
				out.write(row);
				out.write(col);
				for(int i=0;i<row;i++){
					try{
						Object o=a.get(i);
						// Each row's bytes come from the Segment. On failure the row index and
						// item are logged, and the outer catch wraps the error with the form name.
						out.write((byte[])segment.format(o,tps));
					}catch(Exception e){
						System.err.println(
							new StringBuffer("SOPForm format error,index:")
							.append(i)
							.append("current item:")
							.append(a.get(i))
							.toString());	
						e.printStackTrace();					
						throw e;
					}
				}
			}catch(Exception e){
        throw new TransformException(
          new StringBuffer("SOP SOPForm.format error: ")
                        .append(getName())
                        .append("inputObject:")
                        .append(inputObject)
                        .append(e)
                        .toString());
			}
		}else{
      throw new TransformException(
        new StringBuffer("SOP SOPForm.format error: invalid input data")
                      .append(getName())
                      .append(inputObject)
                      .toString());
    }
		return out.toByteArray();
	}
	
	public Object parse(Object inputStream, Map tps) throws TransformException {
		InputStream in=(InputStream)inputStream;
    try{
      byte[] tmp = new byte[1];
      in.read(tmp);
      // Masking with 0xff reads the byte as unsigned, so a stored length of 200 comes back as 200,
      // not -56.
      byte[] name = new byte[tmp[0] & 0xff];
      IOUtils.readFull(in, name);
      System.err.println(new StringBuffer("form name:").append(new String(name)).toString());
    
      in.read(tmp);
      int row = tmp[0] & 0xff;
      in.read(tmp);
      int col = tmp[0] & 0xff;
      List list = new ArrayList(row);
      // The column count read from the data must equal the Segment's size. This exception is
      // caught below and wrapped again.
      if(segment.size() != col)
        throw new TransformException(new StringBuffer("SOP SOPForm.parse error: form's colume number mismatch with map file's colume number")
                                     .append(getName())
                                     .append("col:")
                                     .append(col)
                                     .toString());
      for(int i=0;i<row;i++){
        Object o=segment.parse(in,tps);
        list.add(o);
      }
      return list;
    }catch(Exception e){
      throw new TransformException(
        new StringBuffer("SOP SOPForm.parse error: ")
                                       .append(getName())
                                       .append(e)
                                       .toString());
    }
	}
	public String getName() {
		return name;
	}

	public void setName(String string) {
		name = string;
	}
  public Segment getSegment() {
    return segment;
  }

  public void setSegment(Segment segment) {
    this.segment = segment;
  }
  public int length() {
    return 0;
  }
  public void changeDict(Object keys){
    segment.changeDict(keys);
  }
}
