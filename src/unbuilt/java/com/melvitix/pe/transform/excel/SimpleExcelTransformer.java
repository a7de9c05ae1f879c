/*
 * Writes a map of values into the first sheet of an HSSF workbook and reads that sheet back, both
 * driven by mapping tables. buildExcelDocument walks formatMapping through fillSheet, which places
 * single values at row and column offsets and hands list entries to fillList. fillList calls
 * fillSheet again for each list item, moving down the sheet as it goes. parseExcelDocument runs
 * the mirror path, parseRow and parseList, over parseMapping, or falls back to parseSheet to dump
 * every cell as lists of rows. One style cache per build is passed through every write call, so
 * cells with the same format key share a style.
 */
package com.melvitix.pe.transform.excel;

import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class SimpleExcelTransformer extends AbstractExcelTransformer {
	/**
	 * Keys are one or more space-separated field names, where '@' marks a message key. Values are
	 * either a "row col [translate] [format]" string or a list read by fillList.
	 */
	private Map formatMapping;
	/**
	 * Values are "row col" strings, or lists holding a "row col step counter" string followed by a
	 * nested mapping for each record.
	 */
	private Map parseMapping;
    private Pattern spacePattern = Pattern.compile(" ");
    /**
     * Upper bound on the record count that parseList computes. Default 5000; a larger count makes
     * the whole list come back null.
     */
    private int maxRowNumber = 5000;
	
	
    protected void buildExcelDocument(Map map, HSSFWorkbook workbook, Locale locale) throws Exception {
    	// The style cache is created once per document here and shared by every nested fillSheet
    	// and fillList call.
    	fillSheet(workbook, workbook.getSheetAt(0), map, 0, 0, formatMapping, locale, new HashMap());  
    }
    
    private void fillSheet(HSSFWorkbook workbook, HSSFSheet sheet, Map data, int row, int col, Map mapping, Locale locale, Map styles) {
    	// row and col are the origin that each mapping's offsets are added to. In calls from
    	// fillList they are the current item's position.
    	Iterator iter = mapping.entrySet().iterator();
    	while(iter.hasNext()) {
    		Entry entry = (Entry)iter.next();
    		String key = (String)entry.getKey();
    		Object value = entry.getValue();
    		if(value instanceof List) {
    			// The list is read from data under the same key as the list mapping. A missing
    			// list is skipped without logging.
    			List list = (List)data.get(key);
    			if(list==null) {
    				continue;
    			}
    			fillList(workbook, sheet, list, row, col, (List)value, locale, styles);
    		}
    		else if(value instanceof String) {
    			// Several fields in one key are concatenated into one cell. For example, "@label
    			// name" mapped to "3 1" writes the label message followed by data's name into cell
    			// (row+3, col+1).
    			String[] fields = spacePattern.split(key);
    			String[] parameters = spacePattern.split((String)value);
    			HSSFCellStyle cellStyle = null;
    			if(parameters.length>=2) {
    				Object outObject;
    				if(fields.length!=1) {
    					StringBuffer serialString = new StringBuffer();
    					for(int i=0; i<fields.length; i++) {
    						// An '@' field is resolved as a message, using its own key text as the
    						// default.
    						if(fields[i].charAt(0)=='@') {
    							serialString.append(this.getApplicationContext().getMessage(fields[i].substring(1), null, fields[i].substring(1), locale));
    						}
    						else {
    							Object tmpOutObject = data.get(fields[i]); 
    							// Translation runs only when a third parameter is a positive
    							// integer and the value is not null. "$$$" as the default marks a
    							// miss on "field.value", which then falls back to "field.excel"
    							// with the raw value as default. For example, field status with
    							// value 2 tries "status.2", then "status.excel".
    							if(parameters.length>=3&&Integer.parseInt(parameters[2])>0&&tmpOutObject!=null){
    								String tmpMsg = this.getApplicationContext().getMessage(new StringBuffer(fields[i]).append('.').append(tmpOutObject).toString(), new Object[]{tmpOutObject}, "$$$", locale);
    								if((tmpMsg==null)||tmpMsg.equals("$$$")){
    									tmpOutObject = this.getApplicationContext().getMessage(new StringBuffer(fields[i]).append('.').append("excel").toString(), new Object[]{tmpOutObject}, tmpOutObject.toString(), locale);
    								}
    								else{
    									tmpOutObject = tmpMsg;
    								}
    							}
    							// A null data value adds nothing, so the other fields still
    							// appear.
    							if(tmpOutObject!=null){
    								serialString.append(tmpOutObject);
    							}
    						}
    					}
						outObject = serialString.toString();
    				}
    				else if(fields[0].charAt(0)=='@') {
    					outObject = this.getApplicationContext().getMessage(fields[0].substring(1), null, fields[0].substring(1), locale);
    				}
    				else {
    					outObject = data.get(fields[0]);
						// Same two-step message lookup as in the multi-field case, applied to the
						// single field.
						if(parameters.length>=3&&Integer.parseInt(parameters[2])>0&&outObject!=null){
							String tmpMsg = this.getApplicationContext().getMessage(new StringBuffer(fields[0]).append('.').append(outObject).toString(), new Object[]{outObject}, "$$$", locale);
							if((tmpMsg==null)||tmpMsg.equals("$$$")){
								outObject = this.getApplicationContext().getMessage(new StringBuffer(fields[0]).append('.').append("excel").toString(), new Object[]{outObject}, outObject.toString(), locale);
							}
							else{
								outObject = tmpMsg;
							}
						}
    				}
    				// The fourth parameter picks the output format. A value starting "0x" is a
    				// data format index. "FMT:" and "AMT:" turn the value into edited text before
    				// writing. Anything else is a format string. The cells of one format share one
    				// style, since a workbook holds a few thousand at most.
    				if(parameters.length>=4) {
    					// A style is fetched or created for every format key, including FMT: and
    					// AMT:, whose branches below change only the value text and leave the
    					// style's data format unset.
    					cellStyle = (HSSFCellStyle)styles.get(parameters[3]);
    					if(cellStyle==null) {
    						cellStyle = workbook.createCellStyle();
    						styles.put(parameters[3], cellStyle);
    					}
    					if(parameters[3].startsWith("0x")) {
    						// Short.decode accepts the hex form, so "0x0e" becomes index 14.
    						cellStyle.setDataFormat(Short.decode(parameters[3]).shortValue());
    					}
    					else if(parameters[3].startsWith("FMT:")) {
    						if(outObject!=null)
    							outObject = CsiiUtils.edit(outObject.toString(), parameters[3].substring(4));
    					}
    					else if(parameters[3].startsWith("AMT:")) {
    						if(outObject!=null)
    							outObject = CsiiUtils.edit(CsiiUtils.scale(outObject.toString(), ",.", 0), parameters[3].substring(4));
    					}
    					else {
							cellStyle.setDataFormat(workbook.createDataFormat().getFormat(parameters[3]));
    					}
    				}
					// Offsets are relative to the current origin. A null value and a null style
					// are passed on unchanged.
					setCellValue(sheet, row+Integer.parseInt(parameters[0]), col+Integer.parseInt(parameters[1]), outObject, cellStyle);
    			}
    			else {
					// Fewer than two parameters leaves no cell written for this key.
					log.error(new StringBuffer("invalid parameter, row col format, key:").append(key).append(" value:").append(value).toString());
    			}
    		}
    		else {
    			log.error(new StringBuffer("invalid mapping element, key:").append(key).append(" value:").append(value).toString());
    		}
    	}
    }

    /**
     * listMapping is a run of groups. Each group is a "row col step [begin] [end]" string, then
     * one or more maps, each optionally preceded by a "when:" condition string. A map with no
     * condition gets "true".
     */
    private void fillList(HSSFWorkbook workbook, HSSFSheet sheet, List data, int row, int col, List listMapping, Locale locale, Map styles) {
    	int mapIndex = 0;
    	while(mapIndex<listMapping.size()) {
    		String parameter = (String)listMapping.get(mapIndex++);
    		Map conditionMapPair = new LinkedHashMap();
    		String condition = "true";
    		for(;mapIndex<listMapping.size();mapIndex++) {
    			Object aObject = listMapping.get(mapIndex);
    			if(aObject instanceof Map) {
    				// Conditions are map keys, so a repeated condition text (including two
    				// unconditioned maps) replaces the earlier map but keeps the first position.
    				conditionMapPair.put(condition, aObject);
    				condition = "true";
    			}
    			else {
    				condition = (String)aObject;
    				if(condition.startsWith("when:")) {
    					condition = condition.substring(5);
    				}
    				else {
    					// A plain string starts the next group. mapIndex is left on it so the
    					// outer loop reads it as that group's parameter.
    					break;
    				}
    			}
    		}
    		// A group without a map stops processing of every remaining group, not just this one.
    		if(conditionMapPair.size()==0) {
				log.error(new StringBuffer("invalid parameter, can't find a valid map after parameter or condition:")
                   										.append(parameter)
                   										.append(" current index:").append(mapIndex).toString());
    			return;
    		}
    		String[] parameters = spacePattern.split(parameter);
    		if(parameters.length<3) {
				log.error(new StringBuffer("invalid parameter, row col step, listMapping:").append(listMapping).toString());
    			return;
    		}
    		// row and col accumulate across groups, so each later group's offsets start where the
    		// previous group's last item left off.
    		row+=Integer.parseInt(parameters[0]);
    		col+=Integer.parseInt(parameters[1]);
    		Map sizeMap = new HashMap(3);
    		// Size is the only variable the begin and end expressions can use. For example, end
    		// "Size-1" omits the last item.
    		sizeMap.put("Size", new Integer(data.size()));
    		int begin = 0;
    		if(parameters.length>=4) {
    			begin = ((Number)new OgnlExpr().getValue(parameters[3], sizeMap, sizeMap)).intValue();
    		}
    		int end = data.size();
    		if(parameters.length>=5) {
    			end = ((Number)new OgnlExpr().getValue(parameters[4], sizeMap, sizeMap)).intValue();
    		}
    		// Items from begin up to but not including end are written, and each one must be a
    		// Map.
    		for(int i=begin; i<end; i++) {
    			Map iMap = (Map)data.get(i);
				Iterator iter = conditionMapPair.entrySet().iterator();
				// Conditions are tried in listMapping order, and only the first true one writes
				// the item.
				while(iter.hasNext()) {
					Entry conditionMapEntry = (Entry)iter.next();
    				String[] conditions = spacePattern.split((String)conditionMapEntry.getKey());
    				if(log.isDebugEnabled()) {
						log.debug(new StringBuffer("condition: ").append(conditions[0])
																		.append(" context:").append(iMap).toString());
    				}
    				if(((Boolean)new OgnlExpr().getValue(conditions[0], iMap, iMap)).booleanValue()) {
						fillSheet(workbook, sheet, iMap, row, col, (Map)conditionMapEntry.getValue(), locale, styles);
						Number rowStep;
						// A condition written as "expr step" carries its own row step. Otherwise
						// the group's step expression is evaluated against the item. For example,
						// step "2" with three items starting at row 5 writes rows 5, 7 and 9.
						if(conditions.length>=2) {
							rowStep = (Number)new OgnlExpr().getValue(conditions[1], iMap, iMap);
						}
						else {
							rowStep = (Number)new OgnlExpr().getValue(parameters[2], iMap, iMap);
						}
						// If no condition matches, row does not advance, so the next item lands on
						// the same row.
						row+=rowStep.intValue();
						break;
    				}
    			}
    		}
    	}
    }
    
	protected Object parseExcelDocument(HSSFWorkbook workbook, Map map) throws Exception {
		HSSFSheet sheet = workbook.getSheetAt(0);
		// Without parseMapping, the sheet is returned as raw rows instead of named fields.
		if(parseMapping!=null) {
			return parseRow(sheet, 0, 0, parseMapping);
		}
		else {
			return parseSheet(sheet);
		}
	}

    private Object parseRow(HSSFSheet sheet, int row, int col, Map listMapping) {
    	// Each call builds a fresh map. Nested list records get one map each.
    	Map map = new HashMap(listMapping.size());
    	Iterator iter = listMapping.entrySet().iterator();
    	while(iter.hasNext()) {
    		Entry entry = (Entry)iter.next();
    		String key = (String)entry.getKey();
    		Object value = entry.getValue();
    		if(value instanceof List) {
    			// The map being built is passed in so parseList can add LastRowNum to it and
    			// evaluate its counter against keys already parsed.
    			map.put(key, parseList(sheet, row, col, (List)value, map));
    		}
    		else if(value instanceof String) {
    			String[] parameters = spacePattern.split((String)value);
    			// Only two or three parameters are accepted. Any other count is logged and the key
    			// is left out.
    			if(parameters.length==2||parameters.length==3) {
    				HSSFCell cell = getCell(sheet, row+Integer.parseInt(parameters[0]), col+Integer.parseInt(parameters[1]));
    				switch(cell.getCellType()) {
	    				case HSSFCell.CELL_TYPE_NUMERIC:
	    				case HSSFCell.CELL_TYPE_FORMULA:
							// Formula cells are read through their numeric value.
							map.put(key, new Double(cell.getNumericCellValue()));
							break;
	    				case HSSFCell.CELL_TYPE_BOOLEAN:
							map.put(key, new Boolean(cell.getBooleanCellValue()));
							break;
	    				case HSSFCell.CELL_TYPE_ERROR:
							// Error cells are logged and leave the key out of the result.
							log.error(new StringBuffer("find error type:").append(cell.getErrorCellValue()).toString());
							break;
	    				case HSSFCell.CELL_TYPE_STRING:
	    				default:
							map.put(key, cell.getStringCellValue());
    				}
				}
				else {
					log.error(new StringBuffer("invalid parameter, row col format, key:").append(key).append(" value:").append(value).toString());
				}
			}
			else {
    			log.error(new StringBuffer("invalid mapping element, key:").append(key).append(" value:").append(value).toString());
    		}
    	}
    	return map;
    }
    
    private Object parseList(HSSFSheet sheet, int row, int col, List listMapping, Map parsed) {
		// Element 0 holds the parameters and element 1 holds the mapping for each record. Any
		// further elements are not read.
		String parameter = (String)listMapping.get(0);
		String[] parameters = spacePattern.split(parameter);
		if(parameters.length!=4) {
			log.error(new StringBuffer("invalid parameter, row col step counter, listMapping:").append(listMapping).toString());
			return null;
		}
		int rowStep = Integer.parseInt(parameters[2]);
		int rowCounter = row+Integer.parseInt(parameters[0]);
		int colCounter = col+Integer.parseInt(parameters[1]);
		Map mapping = (Map)listMapping.get(1);
		// LastRowNum is the zero-based last index plus one, and it stays in the parsed result. For
		// example, with last index 10, row offset 1 and counter "LastRowNum-1", count is 10 and
		// rows 1 to 10 are read.
		parsed.put("LastRowNum", new Integer(sheet.getLastRowNum()+1));
		int count = ((Number)new OgnlExpr().getValue(parameters[3], parsed, parsed)).intValue();
		if(count>maxRowNumber) {
			log.error(new StringBuffer("exceed maxRowNumber:").append(maxRowNumber).append(" current size is:").append(count).toString());
			return null;
		}
		List list = new ArrayList(count);
		for(int i=0; i<count; i++, rowCounter+=rowStep) {
			// rowCounter and colCounter already include the offsets, so each record is read with
			// zero-based offsets from them.
			list.add(parseRow(sheet, rowCounter, colCounter, mapping));
		}
		return list;
    }

    private Object parseSheet(HSSFSheet sheet) {
    	// getLastRowNum is an index, so the loop below runs inclusively to reach the last row.
    	int rowCount = sheet.getLastRowNum();
    	List sheetList = new ArrayList(rowCount);
		for(int rowIndex=0; rowIndex<=rowCount; rowIndex++) {
			HSSFRow row = sheet.getRow(rowIndex);
			if(row==null) {
				// An empty list keeps later rows at their original positions.
				sheetList.add(new ArrayList());
				continue;
			}
			int colCount = row.getLastCellNum();
			List rowList = new ArrayList(colCount);
			sheetList.add(rowList);
			for(int colIndex=0; colIndex<=colCount; colIndex++) {
				HSSFCell cell = row.getCell((short)colIndex);
				if(cell==null) {
					// Missing cells before colCount become "". A missing cell at colCount adds
					// nothing.
					if(colIndex<colCount)
						rowList.add("");
					continue;
				}
				switch(cell.getCellType()) {
					case HSSFCell.CELL_TYPE_NUMERIC:
					case HSSFCell.CELL_TYPE_FORMULA:
						rowList.add(new Double(cell.getNumericCellValue()));
						break;
	    			case HSSFCell.CELL_TYPE_BOOLEAN:
	    				rowList.add(new Boolean(cell.getBooleanCellValue()));
	    				break;
	    			case HSSFCell.CELL_TYPE_ERROR:
						// Error cells add no entry, so later cells in that row shift one position
						// left.
						log.error(new StringBuffer("find error type:").append(cell.getErrorCellValue()).toString());
						break;
	    			case HSSFCell.CELL_TYPE_STRING:
					default:
	    				rowList.add(cell.getStringCellValue());
				}
			}
		}
    	return sheetList;
    }

	public void setFormatMapping(Map map) {
		formatMapping = map;
	}

	public void setParseMapping(Map map) {
		parseMapping = map;
	}

	/**
	 * @param maxRowNumber the maxRowNumber to set
	 */
	public void setMaxRowNumber(int maxRowNumber) {
		this.maxRowNumber = maxRowNumber;
	}
}
