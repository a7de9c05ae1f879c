/*
 * Routes each logging event to a RollingFileAppender of its own, chosen by a file path computed
 * from the event. At start the configured name has %d and %i hidden as #d and #i, and the other
 * pattern keywords are compiled through defaultConverterMap into a converter chain. append renders
 * that chain for the event, restores %d and %i, and asks getAppender for the matching child.
 * getAppender builds and starts a child on first use, choosing a time based policy for %d or a
 * fixed window with a size trigger for %i, and caches it in mapping until stop closes every child.
 */
package com.melvitix.pe.common.logging;

import ch.qos.logback.classic.pattern.LevelConverter;
import ch.qos.logback.classic.pattern.LoggerConverter;
import ch.qos.logback.classic.pattern.MDCConverter;
import ch.qos.logback.classic.pattern.ThreadConverter;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.pattern.Converter;
import ch.qos.logback.core.pattern.DynamicConverter;
import ch.qos.logback.core.pattern.parser.Node;
import ch.qos.logback.core.pattern.parser.Parser;
import ch.qos.logback.core.pattern.parser.ScanException;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.status.ErrorStatus;
import ch.qos.logback.core.status.StatusManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * class name: DynamicRollingFileAppender.java
 * Functional description: dynamic rolling appender for logback project.
 * 	rolling file appender support file name use pattern like, xx-%d{yyyy-MM-dd}-%i.log, %p:xx-%d{yyyy-MM-dd}-%i.log.
 * 	%d and %i are kept for the rolling policy, the other patterns are resolved per event by the layout pattern parser.
 * 	a file name containing %d gets a time based rolling policy, otherwise one containing %i gets a fixed window
 * 	rolling policy triggered by file size.
 */

public class DynamicRollingFileAppender extends AppenderBase {

  /**
   * Only these keywords may appear in the file name besides %d and %i; for example %p becomes the
   * event's level and %X the MDC value.
   */
  public static final Map defaultConverterMap = new HashMap();//support pattern

  /**
   * One RollingFileAppender per resolved file name, guarded by the synchronized getAppender;
   * entries are removed only when this appender stops.
   */
  final Map mapping = new HashMap();

  /**
   * Configured name without a trailing .zip or .gz; it may still hold pattern keywords, which are
   * resolved per event.
   */
  String fileName;

  /**
   * Re-added to each child's rolling file name pattern, so rolled files are compressed in that
   * format.
   */
  String extension;

  /**
   * Head of the compiled converter chain; it stays null when the name holds no keyword other than
   * %d and %i, and append then uses fileName unchanged.
   */
  Converter fileNamePattern;
  
  int minIndex;
  
  int maxIndex;
  
  String maxFileSize;

  boolean append = true;

  boolean bufferedIO = false;

  int bufferSize = 8192;

  boolean immediateFlush = true;

  String encoding;

  Layout layout;

  public boolean isAppend() {
    return append;
  }

  public boolean isBufferedIO() {
    return bufferedIO;
  }

  public void setBufferedIO(boolean bufferedIO) {
    this.bufferedIO = bufferedIO;
  }

  public int getBufferSize() {
    return bufferSize;
  }

  public void setBufferSize(int bufferSize) {
    this.bufferSize = bufferSize;
  }

  public void setAppend(boolean append) {
    this.append = append;
  }

  public void setImmediateFlush(boolean value) {
    immediateFlush = value;
  }

  public boolean isImmediateFlush() {
    return immediateFlush;
  }

  public String getEncoding() {
    return encoding;
  }

  public void setEncoding(String value) {
    encoding = value;
  }

  public void setLayout(Layout layout) {
    this.layout = layout;
  }

  public Layout getLayout() {
    return layout;
  }

  public void setFile(String file) {
    // Example: "logs/%p/app-%d{yyyy-MM-dd}.log.gz" leaves fileName
    // "logs/%p/app-%d{yyyy-MM-dd}.log" and extension ".gz".
    int end = file.length();
    if (file.endsWith(".zip")) {
      extension = ".zip";
      end -= 4;
    } else if (file.endsWith(".gz")) {
      extension = ".gz";
      end -= 3;
    } else {
      extension = "";
    }
    fileName = file.substring(0, end);
  }

  public String getFile() {
    return fileName;
  }
  
  public String getMaxFileSize() {
	    return maxFileSize;
	}
	
	public void setMaxFileSize(String maxFileSize) {
	    this.maxFileSize = maxFileSize;
	}
	
	public int getMaxIndex() {
	    return maxIndex;
	}

	public void setMaxIndex(int maxIndex) {
	    this.maxIndex = maxIndex;
	}
	
	public int getMinIndex() {
	    return minIndex;
	}

	public void setMinIndex(int minIndex) {
	    this.minIndex = minIndex;
	}

  
  public void start() {
    if (layout == null) {
      addError("No layout set for the appender named " + name);
      return;
    }
    if (fileName != null) {
      if (bufferedIO) {
        // Buffered output that flushed on every event would defeat the buffer, so children inherit
        // immediateFlush false.
        immediateFlush = false;
        addInfo("Setting immediateFlush to false on account of bufferedIO option");
      }
      // #d and #i are used below as placeholders and are turned back into %d and %i per event, so
      // a literal #d or #i in the name could not survive.
      if (fileName.indexOf("#d") != -1 || fileName.indexOf("#i") != -1) {
        throw new RuntimeException(
            "filename include '#d' or '#i' is invalid, it is reserved.");
      }
      // Hiding %d and %i keeps the layout parser from treating them as keywords; they must reach
      // the rolling policy unresolved.
      String file = fileName.replaceAll("%d", "#d").replaceAll("%i", "#i");//save the pattern
      if (file.indexOf('%') != -1) {//use pattern layout
        Parser parser;
        try {
          parser = new Parser(file);

          if (getContext() != null) {
            parser.setContext(getContext());
          }
          Node node = parser.parse();
          fileNamePattern = parser.compile(node, defaultConverterMap);
          DynamicConverter.startConverters(fileNamePattern);
        } catch (ScanException scanException) {
          StatusManager statusManager = getContext().getStatusManager();
          statusManager.add(new ErrorStatus("Failed to parse pattern \""
              + fileName + "\".", this, scanException));
          // Returning before super.start leaves this appender unstarted, so it writes no events.
          return;
        }
      }
    }
    super.start(); //appender start
  }

  public synchronized void stop() {
    super.stop();
    // Locked with getAppender, so no child can be created while the children are being stopped and
    // the map cleared.
    for (Object child : mapping.values()) {
      ((RollingFileAppender) child).stop();
    }
    mapping.clear();
  }

  protected void append(Object eventObject) {//dynamic file using layout log
    LoggingEvent event = (LoggingEvent) eventObject;
    String file = null;
    if (null == fileNamePattern) {// 1, file ends without pattern.
      file = fileName;
    } else {//# pattern
      // Example: with "logs/%p/app-%d{yyyy-MM-dd}.log", an ERROR event renders
      // "logs/ERROR/app-#d{yyyy-MM-dd}.log", which the next line turns back into
      // "logs/ERROR/app-%d{yyyy-MM-dd}.log".
      file = writeLoopOnConverters(event);
      //recover %d and %i
      file = file.replaceAll("#d", "%d").replaceAll("#i", "%i");
    }
    RollingFileAppender appender = getAppender(file);
    if (appender != null) {
      appender.doAppend(eventObject);
    }
  }

  protected String writeLoopOnConverters(LoggingEvent event) {
    Converter converter = fileNamePattern;
    StringBuffer buf = new StringBuffer(128);
    while (converter != null) {
      converter.write(buf, event);
      converter = converter.getNext();
    }
    return buf.toString();
  }

  synchronized RollingFileAppender getAppender(String pathName) {
    // The cache key is the rendered path before slash clean-up, so the same event path always
    // finds the same child.
    RollingFileAppender rfa = (RollingFileAppender) mapping.get(pathName);
    if (rfa == null) {// not exists
      // Doubled separators, which can arise when a keyword renders at a path boundary, are
      // collapsed before the path is used as the child's name and file.
      String fileName = pathName.replaceAll("//", "/");
      fileName = fileName.replace("\\\\", "\\");
      //create appender
      rfa = new RollingFileAppender();
      rfa.setAppend(append);
      rfa.setBufferedIO(bufferedIO);
      rfa.setBufferSize(bufferSize);
      rfa.setEncoding(encoding);
      rfa.setImmediateFlush(immediateFlush);
      rfa.setLayout(layout);
      rfa.setName(fileName);
      rfa.setContext(getContext());
      // copy filters
      if (getFirstFilter() != null) {
        // This appender's filter chain is walked and each filter added to the child, so filtering
        // also happens per file.
        Filter f = getFirstFilter();
        rfa.addFilter(f);
        while ((f = f.getNext()) != null) {
          rfa.addFilter(f);
        }
      }

      //prepare dir
      makeDirIfNeed(fileName);
      // The policy check runs on the resolved name, so a name with neither %d nor %i fails only
      // when the first event arrives, not at start.
      if (fileName.indexOf("%d") != -1) {//time based policy
        TimeBasedRollingPolicy timePolicy = new TimeBasedRollingPolicy();
        // No active file is set here, so each log is written straight to the file named by the
        // time pattern.
        timePolicy.setFileNamePattern(fileName + extension);
        timePolicy.setContext(rfa.getContext());
        timePolicy.setParent(rfa);
        timePolicy.start();
        rfa.setRollingPolicy(timePolicy);
      } else if (fileName.indexOf("%i") != -1) { //rolling file appender
        FixedWindowRollingPolicy fixedPolicy = new FixedWindowRollingPolicy();
        // The policy needs the active file: the name without %i, e.g. "a.%i.log" writes "a.log".
        rfa.setFile(fileName.replaceAll("[-_.]?%i", ""));
        fixedPolicy.setFileNamePattern(fileName + extension);
        // Zero or negative bounds leave the policy's own defaults in place.
        if (maxIndex > 0){
            fixedPolicy.setMaxIndex(maxIndex);
        }
        if (minIndex > 0){
            fixedPolicy.setMinIndex(minIndex);
        }
        fixedPolicy.setContext(rfa.getContext());
        fixedPolicy.setParent(rfa);
        fixedPolicy.start();
        rfa.setRollingPolicy(fixedPolicy);
        SizeBasedTriggeringPolicy sizePolicy = new SizeBasedTriggeringPolicy();
        // With no configured size, the trigger keeps its own default limit.
        if (maxFileSize != null){
            sizePolicy.setMaxFileSize(maxFileSize);
        }
        sizePolicy.setContext(rfa.getContext());
        sizePolicy.start();
        rfa.setTriggeringPolicy(sizePolicy);
      }else{
          throw new RuntimeException(
          "rolling file appender require pattern %d or %i.");
      }
      try {
        rfa.start();
        addInfo("new rolling file log in " + fileName);
      } catch (Throwable e) {
        // Any start failure is rethrown to the logging call; the map is filled only after a
        // successful start, so the next event for that path tries again.
        throw new RuntimeException("error in start dynamic rolling start().", e);
      }
      mapping.put(pathName, rfa);
    }
    return rfa;
  }

  void makeDirIfNeed(String file) {
    // Forward slash is checked first and backslash only when there is none; e.g.
    // "logs/ERROR/app.log" creates "logs/ERROR", while a bare name creates nothing.
    int i = file.lastIndexOf('/');
    if (i == -1) {
      i = file.lastIndexOf('\\');
    }
    if (i != -1) {
      String dirs = file.substring(0, i);
      File fd = new File(dirs);
      // The mkdirs result is ignored, so a directory that cannot be created shows up only when the
      // child tries to open its file.
      fd.mkdirs();
    }
  }

  static {
    defaultConverterMap.put("level", LevelConverter.class.getName());
    defaultConverterMap.put("le", LevelConverter.class.getName());
    defaultConverterMap.put("p", LevelConverter.class.getName());

    defaultConverterMap.put("t", ThreadConverter.class.getName());
    defaultConverterMap.put("thread", ThreadConverter.class.getName());


    defaultConverterMap.put("lo", LoggerConverter.class.getName());
    defaultConverterMap.put("logger", LoggerConverter.class.getName());
    defaultConverterMap.put("c", LoggerConverter.class.getName());

    // "l" prints only the last segment of the logger name, through ShortLoggerConverter.
    defaultConverterMap.put("l", ShortLoggerConverter.class.getName());


    defaultConverterMap.put("X", MDCConverter.class.getName());
    defaultConverterMap.put("mdc", MDCConverter.class.getName());
  }
}
