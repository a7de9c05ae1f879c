package com.melvitix.pe.channel.http.servlet;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * The Excel view of a transaction's data: below the rows of the template's first sheet (or of a
 * new sheet) it writes each List of Maps in the model as a table (a header row of the keys of its
 * first Map, then one row per Map) and every other plain value as a row of name and value.
 */
public class DataMapExcelView extends AbstractExcelView {

	protected void buildExcelDocument(Map model, HSSFWorkbook workbook,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		HSSFSheet sheet = workbook.getNumberOfSheets() > 0 ? workbook.getSheetAt(0) : workbook.createSheet();
		int row = sheet.getPhysicalNumberOfRows() == 0 ? 0 : sheet.getLastRowNum() + 1;
		for (Iterator it = model.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			Object value = entry.getValue();
			if (value instanceof List && !((List) value).isEmpty() && ((List) value).get(0) instanceof Map) {
				Object[] keys = ((Map) ((List) value).get(0)).keySet().toArray();
				for (int c = 0; c < keys.length; c++)
					setText(getCell(sheet, row, c), String.valueOf(keys[c]));
				row++;
				for (Iterator items = ((List) value).iterator(); items.hasNext(); row++) {
					Map item = (Map) items.next();
					for (int c = 0; c < keys.length; c++)
						setText(getCell(sheet, row, c), String.valueOf(item.get(keys[c])));
				}
			} else if (value instanceof String || value instanceof Number) {
				setText(getCell(sheet, row, 0), String.valueOf(entry.getKey()));
				setText(getCell(sheet, row++, 1), String.valueOf(value));
			}
		}
	}
}
