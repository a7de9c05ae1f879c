/*
 * Renders a data map into the first sheet of an Excel workbook and reads one back, both driven by
 * mappings set from outside. A format mapping ties data keys to cell offsets written as
 * space-separated strings, and a list value repeats a block of cells for each item of a data list,
 * with OGNL expressions choosing start, end, step and which block applies. A parse mapping works
 * the other way, turning cell offsets into map entries and row blocks into lists, capped by
 * maxRowNumber; without one, the whole sheet comes back as a list of row lists. Offsets are added
 * to the row and column of the enclosing block.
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
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class SimpleExcelTransformer extends AbstractExcelTransformer 
{
	/**
	 * Keys are data keys, several joined by single spaces to concatenate values, or '@'-prefixed
	 * message codes; values are a "row col [translate [format]]" string or a list block.
	 */
	private Map formatMapping;
	/**
	 * Keys become result keys; values are a "row col" string or a list holding a "row col step
	 * count" string followed by a map.
	 */
	private Map parseMapping;
	/**
	 * Every mapping string is split on single spaces, so no part, OGNL expressions included, may
	 * contain a space.
	 */
	private Pattern pattern = Pattern.compile(" ");
	/**
	 * Upper bound on the record count a parse list block may compute; a larger count yields null
	 * for that key.
	 */
	private int maxRowNumber = 5000;
	
	/**
	 * Starts at cell 0,0 of the first sheet; the style cache created here is passed through every
	 * recursive call and lives for the whole render.
	 */
	protected void buildExcelDocument(Map model, HSSFWorkbook workbook, Locale locale) throws Exception
	{
		HSSFSheet sheet = workbook.getSheetAt(0);   
		
		formatExcel(workbook, sheet, model, 0, 0, formatMapping, locale, new HashMap());		
	}
	
	/**
	 * Walks the mapping in its iteration order and writes each entry relative to row and col. A
	 * list value looks up the same key in dataMap and hands that list to the list overload; a
	 * missing list is skipped silently.
	 */
	private void formatExcel(HSSFWorkbook workbook, HSSFSheet sheet, Map dataMap, int row, int col, Map mapping, java.util.Locale locale, Map styles)
	{
		Iterator it = mapping.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = (String)entry.getKey();
			Object value = entry.getValue();
			if (value instanceof List) {
				List list = (List)dataMap.get(key);
				if (list == null)
					continue;
				formatExcel(workbook, sheet, list, row, col, (List)value, locale, styles);
			}
			else if (value instanceof String) {
				// subKey holds one or more data keys; rowcol holds the row offset, column offset,
				// an optional translate flag and an optional format token.
				String[] subKey = pattern.split(key);
				String[] rowcol = pattern.split((String)value);
				HSSFCellStyle dataStyle = null; 
				if (rowcol.length >= 2)	{	
					Object dataValue;
					if (subKey.length == 1) {
						// A leading '@' makes the key a message code resolved for the locale, with
						// the code itself as fallback.
						if (subKey[0].charAt(0) == '@')
							dataValue = getApplicationContext().getMessage(subKey[0].substring(1), null, subKey[0].substring(1), locale);
						else {
							dataValue = dataMap.get(subKey[0]);
							if (rowcol.length >= 3) {
								int translate = Integer.parseInt(rowcol[2]);
								if (translate > 0 && dataValue != null) {
									// With translate above 0 the value is looked up as message
									// code key.value, e.g. status.1; the marker $$$ detects a
									// miss, after which key.excel is tried with the value as
									// argument {0}, falling back to the value's text.
									String tmpDataValue = getApplicationContext().getMessage(new StringBuffer(subKey[0]).append('.').append(dataValue).toString(), new Object[] { dataValue }, "$$$", locale);
									if (tmpDataValue == null || tmpDataValue.equals("$$$"))
										dataValue = getApplicationContext().getMessage(new StringBuffer(subKey[0]).append('.').append("excel").toString(), new Object[] { dataValue }, dataValue.toString(), locale);
									else
										dataValue = tmpDataValue;
								}
							}
						}
					}
					else {
						// Several keys build one string: each part is resolved like a single key
						// and appended in order, and null data values add nothing, so the cell
						// gets a String even when every part is missing.
						StringBuffer sb = new StringBuffer();
						for (int kk = 0; kk < subKey.length; ++ kk)	{
							if (subKey[kk].charAt(0) == '@')
								sb.append(getApplicationContext().getMessage(subKey[kk].substring(1), null, subKey[kk].substring(1), locale));
							else {
								Object subValue = dataMap.get(subKey[kk]);
								if (rowcol.length >= 3) {
									int translate = Integer.parseInt(rowcol[2]);
									if (translate > 0 && subValue != null) {
										String tmpSubValue = getApplicationContext().getMessage(new StringBuffer(subKey[kk]).append('.').append(subValue).toString(), new Object[] { subValue }, "$$$", locale);
										if (tmpSubValue == null || tmpSubValue.equals("$$$"))
											subValue = getApplicationContext().getMessage(new StringBuffer(subKey[kk]).append('.').append("excel").toString(), new Object[] { subValue }, subValue.toString(), locale);
										else
											subValue = tmpSubValue;
									}
								}
								if (subValue != null)
									sb.append(subValue);
							}
						}
						dataValue = sb.toString();
					}
					// The format token is handled by its prefix. "0x" is a built-in format index.
					// "FMT:" and "AMT:" turn the value into a string through CsiiUtils, with
					// "AMT:" scaling first. Anything else is a custom format pattern. The cells of one
					// format token share one style, since a workbook holds a few thousand at most.
					if (rowcol.length >= 4) {
						dataStyle = (HSSFCellStyle) styles.get(rowcol[3]);
						if (dataStyle == null) {
							dataStyle = workbook.createCellStyle();
							styles.put(rowcol[3], dataStyle);
						}
						if (rowcol[3].startsWith("0x"))
							dataStyle.setDataFormat(Short.decode(rowcol[3]).shortValue());
						else if (rowcol[3].startsWith("FMT:")) {
							if (dataValue != null)
								dataValue = CsiiUtils.edit(dataValue.toString(),rowcol[3].substring(4));
						}
						else if (rowcol[3].startsWith("AMT:")) {
							if (dataValue != null) {
								String tmpStr = CsiiUtils.scale(dataValue.toString(),",.",0);
								dataValue = CsiiUtils.edit(tmpStr,rowcol[3].substring(4));
							}
							
						}
						else
							dataStyle.setDataFormat(workbook.createDataFormat().getFormat(rowcol[3]));
					}
					// Offsets are added to the block origin; origin 3,0 with "2 1" writes cell
					// 5,1. A null dataValue leaves the cell created but without value or style.
					setCellValue(sheet, row + Integer.parseInt(rowcol[0]), col + Integer.parseInt(rowcol[1]), dataValue, dataStyle);
				}
				else {
					log.error("invalid parameter, row col format, key:" + key + " value:" + value);
				}
			}
			else
				log.error("invalid mapping element, key:" + key + " value:" + value);
		}
	}
		
	/**
	 * Renders a list block. listMapping is read as groups: a position string "rowOff colOff
	 * stepExpr [startExpr [endExpr]]", then maps, each optionally preceded by "when:cond" or
	 * "when:cond stepExpr"; a string without the when: prefix starts the next group.
	 */
	private void formatExcel(HSSFWorkbook workbook, HSSFSheet sheet, List list, int row, int col, List listMapping, java.util.Locale locale, Map styles)
	{
		for (int i = 0; i < listMapping.size(); ) {
			String position = (String)listMapping.get(i++);
			// Maps are keyed by their condition text, "true" by default; a second map under the
			// same text replaces the first but keeps its place.
			Map currentMapping = new LinkedHashMap();
			String condition = "true";
			while (i < listMapping.size()) {
				Object obj = listMapping.get(i);
				if (obj instanceof Map) {
					currentMapping.put(condition, obj);
					condition = "true";
				}
				else {
					condition = (String)obj;
					// Breaking leaves i on this string so the outer loop reads it as the next
					// position.
					if (!condition.startsWith("when:"))
						break;
					else
						condition = condition.substring(5);
				}
				++ i;
			}
			if (currentMapping.size() == 0) {
				log.error("invalid parameter, can't find a valid map after parameter or condition:" + position + " current index:" + i);
				return; // an invalid parameter mapping terminates all further processing
			}
			String[] rowcolstep = pattern.split(position);
			if (rowcolstep.length < 3) {
				log.error("invalid parameter, row col step, listMapping:" + listMapping);
				return; // an invalid parameter mapping terminates all further processing
			}
			// row and col are not reset between groups, so each group's offsets count from where
			// the previous group ended, row steps included.
			row += Integer.parseInt(rowcolstep[0]);			
			col += Integer.parseInt(rowcolstep[1]);
			Map context = new HashMap(3);
			// Size is the only variable start and end expressions see; "1 0 1 0 Size-1" skips the
			// last item. Both must lie within 0..Size for list.get to succeed.
			context.put("Size", new Integer(list.size()));
			
			int start = 0;
			if (rowcolstep.length >= 4) {
				Expr expr = new OgnlExpr();
				Number number = (Number)expr.getValue(rowcolstep[3], context, context);
				start = number.intValue();
			}

			int end = list.size();
			if (rowcolstep.length >= 5) {
				Expr expr = new OgnlExpr();
				Number number = (Number)expr.getValue(rowcolstep[4], context, context);
				end = number.intValue();
			}
			
			for (int k = start; k < end; ++ k) {
				Map itemMap = (Map)list.get(k);
				Iterator it = currentMapping.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					// Only the first map whose condition holds for the item is rendered; an item
					// matching none writes nothing and does not move row.
					String[] condition_step = pattern.split((String)entry.getKey());
					if (log.isDebugEnabled())
						log.debug("condition: " + condition_step[0] + " context:" + itemMap); 
					Expr expr = new OgnlExpr();
					// Conditions and steps use the item map as OGNL root, so they can read its
					// fields; a condition must yield a Boolean.
					Boolean bool = (Boolean)expr.getValue(condition_step[0], itemMap, itemMap);
					if (bool.booleanValue() == false)
						continue;
					Map mapping = (Map)entry.getValue();
					formatExcel(workbook, sheet, itemMap, row, col, mapping, locale, styles);
					Expr expr2 = new OgnlExpr();
					Number number;
					if (condition_step.length >= 2)
						number = (Number)expr2.getValue(condition_step[1], itemMap, itemMap);
					else
						number = (Number)expr2.getValue(rowcolstep[2], itemMap, itemMap);
					int step = number.intValue();
					row += step;
					break;
				}
			}
		}		
	}
	
	protected Object parseExcelDocument(HSSFWorkbook workBook, Map context) throws Exception
	{
		HSSFSheet sheet = workBook.getSheetAt(0);
		if (parseMapping != null)
			return parseExcel(sheet, 0, 0, parseMapping);
		else
			return parseExcelWithoutMapping(sheet);
	}
	
	/**
	 * Builds one result map per call. getCell creates rows and cells that do not exist, so reading
	 * a blank position adds it to the sheet.
	 */
	private Object parseExcel(HSSFSheet sheet, int row, int col, Map mapping)
	{
		Map result = new HashMap(mapping.size());
		Iterator it = mapping.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = (String)entry.getKey();
			Object value = entry.getValue();
			if (value instanceof List) {
				// result doubles as the OGNL context, so it also gains a LastRowNum entry, and
				// count expressions can see values parsed earlier in iteration order.
				result.put(key, parseExcel(sheet, row, col, (List)value, result));
			}
			else if (value instanceof String) {
				String[] rowcol = pattern.split((String)value);
				if (rowcol.length != 2 && rowcol.length != 3) {
					log.error("invalid parameter, row col format, key:" + key + " value:" + value);
					continue;
				}
				HSSFCell cell = getCell(sheet, row + Integer.parseInt(rowcol[0]), col + Integer.parseInt(rowcol[1]));
				// Numeric and formula cells give a Double; error cells are logged and leave the
				// key out; other types, blanks included, are read as strings.
				switch (cell.getCellType())	{
					case HSSFCell.CELL_TYPE_NUMERIC:
					case HSSFCell.CELL_TYPE_FORMULA:
					{
						result.put(key, new Double(cell.getNumericCellValue()));
						break;
					}
					case HSSFCell.CELL_TYPE_BOOLEAN:
					{
						result.put(key, new Boolean(cell.getBooleanCellValue()));
						break;
					}
					case HSSFCell.CELL_TYPE_ERROR:
					{
						log.error("find error type:" + cell.getErrorCellValue());
						break;
					}
					default:
					{
						result.put(key, cell.getStringCellValue());
						break;
					}
				}
			}
			else
				log.error("invalid mapping element, key:" + key + " value:" + value);
		}
		return result;
	}

	/**
	 * Only the first map after the position string is used.
	 */
	private Object parseExcel(HSSFSheet sheet, int row, int col, List listMapping, Map context)
	{
		String position = (String)listMapping.get(0);
		String[] rowcolstep = pattern.split(position);
		if (rowcolstep.length != 4) {
			log.error("invalid parameter, row col step counter, listMapping:" + listMapping);
			return null; // an invalid parameter mapping terminates all further processing
		}

		row += Integer.parseInt(rowcolstep[0]);			
		col += Integer.parseInt(rowcolstep[1]);
		int step = Integer.parseInt(rowcolstep[2]);
		Map mapping = (Map)listMapping.get(1);
		// LastRowNum counts rows from index 0; last row index 10 gives 11, so count "LastRowNum-2"
		// at row offset 2 with step 1 reads rows 2 through 10.
		context.put("LastRowNum", new Integer(sheet.getLastRowNum() + 1));
		Expr expr = new OgnlExpr();
		Number number = (Number)expr.getValue(rowcolstep[3], context, context);
		int size = number.intValue();
		// The caller stores this null as the key's value. A negative count reaches the ArrayList
		// constructor, which throws.
		if (size > maxRowNumber) {
			log.error("exceed maxRowNumber:" + maxRowNumber + " current size is:" + size);
			return null; // exceed max size
		}
		List result = new ArrayList(size);
		for (int i = 0; i < size; ++ i) {
			result.add(parseExcel(sheet, row, col, mapping));		
			row += step;
		}
		return result;
	}

	/**
	 * Returns rows 0 through the last row number as lists of cell values; missing rows become
	 * empty lists.
	 */
	private Object parseExcelWithoutMapping(HSSFSheet sheet)
	{
		int rows = sheet.getLastRowNum();
		List result = new ArrayList(rows);
		for (int i = 0; i <= rows; ++ i) {
			HSSFRow row = sheet.getRow(i);
			if (row == null) {
				result.add(new ArrayList());
				continue;
			}
			int cells = row.getLastCellNum();
			List rowData = new ArrayList(cells);
			result.add(rowData);
			for (int j = 0; j <= cells; ++ j) {
				HSSFCell cell = row.getCell((short)j);
				// Absent cells below the last cell number become empty strings so later values
				// keep their column index; error cells add no entry.
				if (cell == null) {
					if (j < cells)
						rowData.add("");
					continue;
				}
				switch (cell.getCellType())	{
					case HSSFCell.CELL_TYPE_NUMERIC:
					case HSSFCell.CELL_TYPE_FORMULA:
					{
						rowData.add(new Double(cell.getNumericCellValue()));
						break;
					}
					case HSSFCell.CELL_TYPE_BOOLEAN:
					{
						rowData.add(new Boolean(cell.getBooleanCellValue()));
						break;
					}
					case HSSFCell.CELL_TYPE_ERROR:
					{
						log.error("find error type:" + cell.getErrorCellValue());
						break;
					}
					default:
					{
						rowData.add(cell.getStringCellValue());
						break;
					}
				}
			}
		}
		return result;
	}
	
	public void setFormatMapping(Map map)
	{
		this.formatMapping = map;
	}
	
	public void setParseMapping(Map map)
	{
		this.parseMapping = map;
	}
	
	public void setMaxRowNumber(int maxRowNumber)
	{
		this.maxRowNumber = maxRowNumber;
	}
}
