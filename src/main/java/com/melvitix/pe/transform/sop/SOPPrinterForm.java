/*
 * Reads a printed form from a stream. It reads a title length byte, an optional control area, the
 * title, a row count byte and a column count byte, then one record per row, each parsed by the
 * inherited segment into a map. The row maps are returned as a list; the title and control bytes
 * are read and thrown away.
 */
package com.melvitix.pe.transform.sop;

import com.melvitix.pe.transform.TransformException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SOPPrinterForm extends SOPForm {
	public Object parse(Object bytes, Map map) throws TransformException {
		InputStream in = (InputStream) bytes;
		try {
			byte length[] = new byte[1];
			in.read(length);
			// A first byte within Field's control range marks a control area; the next byte gives
			// its length, and that many bytes are skipped.
			int titleLength = length[0] & 0xFF;
			if (titleLength >= Field.CONTROL_LOW
					&& titleLength <= Field.CONTROL_HIGH) {
				// skip control characters
				in.read(length);
				byte controlArea[] = new byte[length[0] & 0xFF];
				in.read(controlArea);
			}
			byte titleBytes[] = new byte[titleLength];
			in.read(titleBytes);
			
			in.read(length);
			int row = length[0] & 0xFF;
			in.read(length);
			int col = length[0] & 0xFF;
			
			List rtnList = new ArrayList(row);
			// The column count from the stream must equal the number of elements in the segment; a
			// mismatch stops the parse before any row is read.
			if (getSegment().size() != col) {
				throw new SOPException(
						"SOP SOPPrinterForm.parse error: form's colume number mismatch with map file's colume number"
								+ getName() + "col:" + col);
			}
			// Each row uses up exactly one segment's worth of bytes from the stream, in order.
			for (int i = 0; i < row; i++) {
				Map rtnMap = (Map) this.getSegment().parse(in, map);
				rtnList.add(rtnMap);
			}
			return rtnList;
		}
		catch (Exception ex) {
			throw new TransformException(
					"SOP SOPPrinterForm.parse error: " + getName() + ex);
		}
	}
}
