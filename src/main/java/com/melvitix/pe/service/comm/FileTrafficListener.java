/*
 * Dumps the raw bytes of each sent or received message to a file, but only after setOpen(true).
 * onSend and onRcv both go through dump. dump reads a transaction code from the input map, then
 * builds a timestamped file name under dumpPath, in a per-code subdirectory when that path stays
 * inside dumpPath. writeToFile then writes the bytes there. Write errors are logged, not thrown.
 */
package com.melvitix.pe.service.comm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileTrafficListener implements TrafficListener {

	private static final Log logger = LogFactory.getLog(FileTrafficListener.class);
	/**
	 * Key looked up in the input map to find the transaction code that names the subdirectory.
	 */
	private String trsCodeName = "_HostTransactionCode";

	private String dumpPath = "/tmp";
	private boolean open= false;

	public void onSend(long id, Object sendData, Object inputData, String formatName) {
		dump(id, sendData, inputData, formatName);
	}

	public void onRcv(long id, Object rcvData, Object inputData, String parseName) {
		dump(id, rcvData, inputData, parseName);

	}
	private void dump(long id,Object sendData, Object inputData, String transformerName){
		if(!open){
			return;
		}		
		String trsCode=getTrsCode(inputData);

		String fileName = getFileName(trsCode,transformerName,id);
		
		// sendData must be a byte[]; any other type fails with ClassCastException here, outside
		// writeToFile's catch.
		writeToFile(fileName,(byte[])sendData);
	}

	public void setTrsCodeName(String trsCodeName) {
		this.trsCodeName = trsCodeName;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	private String getTrsCode(Object inputData) {
		if (inputData != null && inputData instanceof Map) {
			return (String) ((Map) inputData).get(trsCodeName);
		}
		return null;
	}

	public void setDumpPath(String dumpPath) {
		this.dumpPath = dumpPath;
	}
	private String getFileName(String trsCode, String transfomerName, long id) {
		String fileName = null;
		// With no transaction code no subdirectory is built, and the file lands directly in
		// dumpPath.
		String filePath = trsCode == null ? null : new StringBuffer(dumpPath).append('/').append(trsCode).toString();
		// A code such as '../x' resolves outside dumpPath, fails this check and falls back to
		// dumpPath itself.
		if (filePath != null && isInsideDumpPath(new File(filePath))) {
			File file = new File(filePath);
			if (!file.exists()) {
				file.mkdirs();
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss.SSS");
			// Example: dumpPath /tmp, code T01, transformer fmt and id 7 give /tmp/T01/fmt_7_
			// followed by the timestamp down to milliseconds.
			fileName = new StringBuffer(filePath).append('/').append(transfomerName).append("_").append(id).append("_")
					.append(sdf.format(new Date())).toString();
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss.SSS");
			fileName = new StringBuffer(dumpPath).append('/').append(transfomerName).append("_").append(id).append("_")
					.append(sdf.format(new Date())).toString();
		}
		return fileName;		
	}

	private boolean isInsideDumpPath(File file) {
		try {
			String base = new File(dumpPath).getCanonicalPath();
			// The trailing separator makes /tmp2 fail the prefix test against /tmp. It also makes
			// dumpPath itself fail, since '/tmp' does not start with '/tmp/'.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private void writeToFile(String fileName,byte[] bytes){	
		FileOutputStream fout=null;
		try{
			// An existing file with the same name is overwritten.
			fout= new FileOutputStream(fileName);
			fout.write(bytes);
			fout.flush();
		}catch(Exception e){
			if(logger.isErrorEnabled()){
				logger.error(e.getMessage(),e);
			}
		}finally{
			if(fout!=null){
				try{fout.close();}catch(IOException e){}
			}
		}
		
	}
}
