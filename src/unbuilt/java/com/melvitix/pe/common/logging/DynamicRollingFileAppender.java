/*
 * Routes each logging event to a logback RollingFileAppender chosen by a file name built from that
 * event. start() hides %d and %i behind #d and #i placeholders and compiles the rest of the name
 * with the converter map from the static block. append() renders the name for each event and
 * restores %d and %i, then hands the event to getAppender(). getAppender() looks up or creates a
 * child appender that rolls either by time or by a fixed index window. The mapping cache is shared
 * state, touched only inside the synchronized getAppender and stop; stop closes every cached child
 * and empties the cache.
 */
package com.melvitix.pe.common.logging;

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

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 滚动文件输出，提供按日期或者按大小滚动更新的方法。
 * 使用%d表示按照日期滚动更新，使用%i表示按照大小滚动更新。
 */
public class DynamicRollingFileAppender extends AppenderBase {
	// 定传转换类型对应关键字的类。
	public final static Map defaultConverterMap = new HashMap();
	// 按文件名缓存的滚动文件输出对象。
	final Map mapping = new HashMap();
	// 日志名称。
	String fileName;
	// 压缩文件的扩展名。
	String extension;
	//转换对象变量。
	Converter fileNamePattern;
	//索引数值下限。
	int minIndex;
	//索引数值上限。
	int maxIndex;
	//日志文件大小。
	String maxFileSize;
	//是否追加形式。
	boolean append = true;
	//是否使用缓存搁置，如果使用需要声明。
	boolean bufferedIO = false;
	//当使用缓存的时候，设置缓存的大小。
	int bufferSize = 8 * 1024;
	// 是否立即写入数据。
	boolean immediateFlush = true;
	// 编码形式。
	String encoding;
	// 日志布局，描述了具体日志的写入形式。
	Layout layout;
	//将变量声明为类变量。
	static Class levelConverterClass;
	static Class threadConverterClass;
	static Class loggerConverterClass;
	static Class shortLoggerConverterClass;
	static Class mdcConverterClass;

	static {
		// Keys are the conversion words the file name pattern may use, and values are converter
		// class names for the parser. level, le and p all map to the same class. Each class is
		// loaded once into its static field and reused for the later keys. A missing class raises
		// NoClassDefFoundError, which fails initialization of this whole class.
		defaultConverterMap
				.put(
						"level",
						(levelConverterClass == null ? levelConverterClass = getRelProjectLevelConverterClass()
								: levelConverterClass).getName());
		defaultConverterMap
				.put(
						"le",
						(levelConverterClass == null ? levelConverterClass = getRelProjectLevelConverterClass()
								: levelConverterClass).getName());
		defaultConverterMap
				.put(
						"p",
						(levelConverterClass == null ? levelConverterClass = getRelProjectLevelConverterClass()
								: levelConverterClass).getName());
		defaultConverterMap
				.put(
						"t",
						(threadConverterClass == null ? threadConverterClass = getRelProjectThreadConverterClass()
								: threadConverterClass).getName());
		defaultConverterMap
				.put(
						"thread",
						(threadConverterClass == null ? threadConverterClass = getRelProjectThreadConverterClass()
								: threadConverterClass).getName());
		defaultConverterMap
				.put(
						"lo",
						(loggerConverterClass == null ? loggerConverterClass = getRelProjectLoggerConverterClass()
								: loggerConverterClass).getName());
		defaultConverterMap
				.put(
						"logger",
						(loggerConverterClass == null ? loggerConverterClass = getRelProjectLoggerConverterClass()
								: loggerConverterClass).getName());
		defaultConverterMap
				.put(
						"c",
						(loggerConverterClass == null ? loggerConverterClass = getRelProjectLoggerConverterClass()
								: loggerConverterClass).getName());
		// Unlike the other keys, "l" resolves to this package's ShortLoggerConverter rather than a
		// logback class.
		defaultConverterMap
				.put(
						"l",
						(shortLoggerConverterClass == null ? shortLoggerConverterClass = getRelProjectShortLoggerConverterClass()
								: shortLoggerConverterClass).getName());
		defaultConverterMap
				.put(
						"X",
						(mdcConverterClass == null ? mdcConverterClass = getRelProjectMdcConverterClass()
								: mdcConverterClass).getName());
		defaultConverterMap
				.put(
						"mdc",
						(mdcConverterClass == null ? mdcConverterClass = getRelProjectMdcConverterClass()
								: mdcConverterClass).getName());
	}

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

	public void setImmediateFlush(boolean immediateFlush) {
		this.immediateFlush = immediateFlush;
	}

	public boolean isImmediateFlush() {
		return immediateFlush;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setLayout(Layout layout) {
		this.layout = layout;
	}

	public Layout getLayout() {
		return layout;
	}

	/**
	 * 设置文件位置并且做好转换。
	 * 
	 * @param file
	 */
	public void setFile(String file) {
		// The compression suffix is removed here and added back only to the rolling policy pattern
		// in getAppender. For example, "logs/app.%d{yyyy-MM-dd}.log.gz" gives extension ".gz" and
		// fileName "logs/app.%d{yyyy-MM-dd}.log". The match is case-sensitive, so ".GZ" stays in
		// the name and extension is "".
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

	/**
	 * 重写的开启方法，检查配置文件中是否有problem。
	 */
	public void start() {
		// Returning before super.start leaves the appender not started, so no child appender is
		// ever created.
		if (this.layout == null) {
			addError("No layout set for the appender named " + this.name);
			return;
		}

		if (fileName != null) {
			// The forced false value is the one later copied into every child appender.
			if (bufferedIO) {
				immediateFlush = false;
				addInfo("Setting immediateFlush to false on account of bufferedIO option");
			}

			// #d and #i are reserved because append turns them back into %d and %i after
			// rendering, so a literal #d in the configured name would not survive unchanged.
			if (fileName.indexOf("#d") != -1 || fileName.indexOf("#i") != -1) {
				throw new RuntimeException(
						"filename include '#d' or '#i' is invalid, it is reserved.");
			}
			// Hiding %d and %i keeps the pattern parser from consuming them, so they pass through
			// as literal text to the rolling policy. For example,
			// "logs/%X{user}/app.%d{yyyy-MM-dd}.log" becomes
			// "logs/%X{user}/app.#d{yyyy-MM-dd}.log"; only %X{user} is then resolved per event.
			String filePattern = fileName.replaceAll("%d", "#d").replaceAll(
					"%i", "#i");
			// With no other % left, fileNamePattern stays null and every event goes to the single
			// name in fileName.
			if (filePattern.indexOf('%') != -1) {
				try {
					Parser p = new Parser(filePattern);
					if (getContext() != null) {
						p.setContext(getContext());
					}
					Node t = p.parse();
					this.fileNamePattern = p.compile(t, defaultConverterMap);
					// Dynamic converters such as the MDC one must be started before write is
					// called on them.
					DynamicConverter.startConverters(fileNamePattern);
				} catch (ScanException sce) {
					getContext().getStatusManager().add(
							new ErrorStatus("Failed to parse pattern \""
									+ fileName + "\".", this, sce));
					// A parse failure also leaves the appender not started.
					return;
				}
			}
		}
		super.start();
	}

	/**
	 * 停止时关闭所有缓存的滚动文件输出对象，再次开启后按需重新创建。
	 */
	public synchronized void stop() {
		// Stopping this appender first makes the base class drop later events rather than open new
		// children. The cache is cleared afterwards so a restart builds fresh children.
		super.stop();
		Iterator it = mapping.values().iterator();
		while (it.hasNext()) {
			((RollingFileAppender) it.next()).stop();
		}
		mapping.clear();
	}

	/**
	 * 重载写入日志方法。
	 */
	protected void append(Object obj) {
		LoggingEvent evt = (LoggingEvent) obj;
		String fileName = null;
		if (fileNamePattern == null) {
			fileName = this.fileName;
		} else {
			// With user "alice" in the MDC, the example name renders as
			// "logs/alice/app.#d{yyyy-MM-dd}.log" and comes back as
			// "logs/alice/app.%d{yyyy-MM-dd}.log". Each distinct rendered name gets its own child
			// appender.
			String prefixName = writeLoopOnConverters(evt);
			fileName = prefixName.replaceAll("#d", "%d")
					.replaceAll("#i", "%i");
		}

		RollingFileAppender appender = getAppender(fileName);
		if (appender != null) {
			appender.doAppend(obj);
		}
	}

	/**
	 * 循环写入数据，遍历到末尾写入。
	 * 
	 * @param event
	 */
	protected String writeLoopOnConverters(LoggingEvent event) {
		// The compiled pattern is a linked chain, and each converter appends its own piece of the
		// name for this event.
		Converter c = this.fileNamePattern;
		StringBuffer buf = new StringBuffer(128);
		while (c != null) {
			c.write(buf, event);
			c = c.getNext();
		}
		return buf.toString();
	}

	synchronized RollingFileAppender getAppender(String fileName) {
		// The cache key is the rendered name before normalization, while the child's name and
		// files use tempName.
		RollingFileAppender appender = (RollingFileAppender) mapping
				.get(fileName);
		if (appender == null) {
			// Collapses a doubled separator, such as one left by an empty MDC value:
			// "logs//app.%d.log" becomes "logs/app.%d.log". Only one pass is made.
			String tempName = fileName.replaceAll("//", "/").replace("\\\\",
					"\\");
			appender = new RollingFileAppender();
			appender.setAppend(append);
			appender.setBufferedIO(bufferedIO);
			appender.setBufferSize(bufferSize);
			appender.setEncoding(encoding);
			appender.setImmediateFlush(immediateFlush);
			appender.setLayout(layout);
			appender.setName(tempName);
			appender.setContext(getContext());
			// The filter objects themselves are attached to the child, so both appenders share
			// them.
			if (this.getFirstFilter() != null) {
				Filter filter = this.getFirstFilter();
				appender.addFilter(filter);
				while ((filter = filter.getNext()) != null) {
					appender.addFilter(filter);
				}
			}
			// Parent directories are created before the policies start.
			makeDirIfNeed(tempName);
			// When a name contains both %d and %i, this branch wins, and no size trigger or index
			// bounds are applied.
			if (tempName.indexOf("%d") != -1) {
				TimeBasedRollingPolicy policy = new TimeBasedRollingPolicy();
				policy.setFileNamePattern(tempName + extension);
				policy.setContext(appender.getContext());
				policy.setParent(appender);
				policy.start();
				appender.setRollingPolicy(policy);
			} else if (tempName.indexOf("%i") != -1) {
				FixedWindowRollingPolicy policy = new FixedWindowRollingPolicy();
				policy.setFileNamePattern(tempName+extension);
				// Values of zero or less leave the policy's own index defaults.
				if (maxIndex > 0) {
					policy.setMaxIndex(maxIndex);
				}
				if (minIndex > 0) {
					policy.setMinIndex(minIndex);
				}
				policy.setContext(appender.getContext());
				policy.setParent(appender);
				policy.start();
				appender.setRollingPolicy(policy);
				SizeBasedTriggeringPolicy triggeringPolicy = new SizeBasedTriggeringPolicy();
				// A null maxFileSize leaves the trigger's default size.
				if (maxFileSize != null) {
					triggeringPolicy.setMaxFileSize(maxFileSize);
				}
				triggeringPolicy.setContext(appender.getContext());
				triggeringPolicy.start();
				appender.setTriggeringPolicy(triggeringPolicy);
			} else {
				// This exception propagates out of append. Nothing is cached for the name, so each
				// later event with that name throws again.
				throw new RuntimeException(
						"rolling file appender require pattern %d or %i.");
			}
			try {
				appender.start();
				addInfo("new rolling file log in " + tempName);
			} catch (Throwable e) {
				throw new RuntimeException(
						"error in start dynamic rolling start().", e);
			}
			// Only a child that started successfully is cached, so a failed start is retried on
			// the next event with that name.
			mapping.put(fileName, appender);
		}
		return appender;
	}

	void makeDirIfNeed(String filePath) {
		// 得到dir路径
		int dirIndex = filePath.lastIndexOf('/');
		if (dirIndex == -1) {
			dirIndex = filePath.lastIndexOf('\\');
		}
		if (dirIndex != -1) {
			String dirPath = filePath.substring(0, dirIndex);
			File dir = new File(dirPath);
			dir.mkdirs();
		}
	}

	/**
	 * Each loader resolves its converter by name during class initialization and turns a missing
	 * class into NoClassDefFoundError.
	 */
	private static Class getRelProjectLevelConverterClass() {
		try {
			return Class
					.forName("ch.qos.logback.classic.pattern.LevelConverter");
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static Class getRelProjectThreadConverterClass() {
		try {
			return Class
					.forName("ch.qos.logback.classic.pattern.ThreadConverter");
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static Class getRelProjectLoggerConverterClass() {
		try {
			return Class
					.forName("ch.qos.logback.classic.pattern.LoggerConverter");
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static Class getRelProjectShortLoggerConverterClass() {
		try {
			return Class.forName("com.melvitix.pe.common.logging.ShortLoggerConverter");
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static Class getRelProjectMdcConverterClass() {
		try {
			return Class.forName("ch.qos.logback.classic.pattern.MDCConverter");
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
