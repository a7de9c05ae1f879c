package com.melvitix.pe.channel.http;

/**
 * A mutable bean of device capabilities. Only url and enabled are set by the constructor; the rest
 * stay 0, false or null until their setters run. No setter checks ranges.
 */
public class UAProfileImpl implements UAProfile {

	/** url请求 */
	private String uRL;
	/** 供应商 */
	private String vendor;

	/** 机器模型 */
	private String model;

	/** 宽高像素比 */
	private int ratioX;

	/** 宽高像素比 */
	private int ratioY;

	/** 屏幕宽度，以像素为单位 */
	private int screenSizeX;

	/** 屏幕高度，以像素为单位 */
	private int screenSizeY;
	
	/** 屏幕宽度占用最大等宽字理论个数 */
    private int screenSizeCharX;
    
    /** 屏幕高度占用最大等高字理论个数 */
    private int screenSizeCharY;

	/** 标准字体是否为比例字体 */
	private boolean isStandardFontProportional;

	/** 每像素占位 */
	private int bitsPerPixel;

	/** 色域标志 */
	private boolean colorCapable;

	/** 图像支持 */
	private boolean imageCapable;

	/** 软键数量 */
	private int softKeysNumber;

	/** xHTMLVersion */
	private String xHTMLVersion;

	/** 框架支持 */
	private boolean frameCapable;
	
	/** 是否支持table */
	private boolean tableCapable;
	
	/** wapVersion */
	private String wAPVersion;

	/** javascript */
	private boolean javaScriptEnabled;

	private boolean enabled;

	/**
	 * The url is kept as given, null included.
	 */
	public UAProfileImpl(String url, boolean enabled) {
		uRL = url;
		this.enabled = enabled;
	}

	/**
	 * @return Returns the bitsPerPixel.
	 */
	public int getBitsPerPixel() {
		return bitsPerPixel;
	}

	/**
	 * @param bitsPerPixel
	 *            The bitsPerPixel to set.
	 */
	public void setBitsPerPixel(int bitsPerPixel) {
		this.bitsPerPixel = bitsPerPixel;
	}

	/**
	 * @return Returns the colorCapable.
	 */
	public boolean isColorCapable() {
		return colorCapable;
	}

	/**
	 * @param colorCapable
	 *            The colorCapable to set.
	 */
	public void setColorCapable(boolean colorCapable) {
		this.colorCapable = colorCapable;
	}

	/**
	 * @return Returns the enabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled
	 *            The enabled to set.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return Returns the frameCapable.
	 */
	public boolean isFrameCapable() {
		return frameCapable;
	}

	/**
	 * @param frameCapable
	 *            The frameCapable to set.
	 */
	public void setFrameCapable(boolean frameCapable) {
		this.frameCapable = frameCapable;
	}

	/**
	 * @return Returns the imageCapable.
	 */
	public boolean isImageCapable() {
		return imageCapable;
	}

	/**
	 * @param imageCapable
	 *            The imageCapable to set.
	 */
	public void setImageCapable(boolean imageCapable) {
		this.imageCapable = imageCapable;
	}

	/**
	 * @return Returns the isStandardFontProportional.
	 */
	public boolean isStandardFontProportional() {
		return isStandardFontProportional;
	}

	/**
	 * @param isStandardFontProportional
	 *            The isStandardFontProportional to set.
	 */
	public void setStandardFontProportional(boolean isStandardFontProportional) {
		// The setter drops the field's "is" prefix, so the bean property is
		// "standardFontProportional".
		this.isStandardFontProportional = isStandardFontProportional;
	}

	/**
	 * @return Returns the javaScriptEnabled.
	 */
	public boolean isJavaScriptEnabled() {
		return javaScriptEnabled;
	}

	/**
	 * @param javaScriptEnabled
	 *            The javaScriptEnabled to set.
	 */
	public void setJavaScriptEnabled(boolean javaScriptEnabled) {
		this.javaScriptEnabled = javaScriptEnabled;
	}

	/**
	 * @return Returns the model.
	 */
	public String getModel() {
		return model;
	}

	/**
	 * @param model
	 *            The model to set.
	 */
	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * @return Returns the ratioX.
	 */
	public int getRatioX() {
		return ratioX;
	}

	/**
	 * @param ratioX
	 *            The ratioX to set.
	 */
	public void setRatioX(int ratioX) {
		// Zero is the unset default; any int is accepted.
		this.ratioX = ratioX;
	}

	/**
	 * @return Returns the ratioY.
	 */
	public int getRatioY() {
		return ratioY;
	}

	/**
	 * @param ratioY
	 *            The ratioY to set.
	 */
	public void setRatioY(int ratioY) {
		this.ratioY = ratioY;
	}

	
	
	/**
     * @return Returns the screenSizeCharX.
     */
    public int getScreenSizeCharX() {
        return screenSizeCharX;
    }

    /**
     * @param screenSizeCharX The screenSizeCharX to set.
     */
    public void setScreenSizeCharX(int screenSizeCharX) {
        this.screenSizeCharX = screenSizeCharX;
    }

    /**
     * @return Returns the screenSizeCharY.
     */
    public int getScreenSizeCharY() {
        return screenSizeCharY;
    }

    /**
     * @param screenSizeCharY The screenSizeCharY to set.
     */
    public void setScreenSizeCharY(int screenSizeCharY) {
        this.screenSizeCharY = screenSizeCharY;
    }

    /**
	 * @return Returns the screenSizeX.
	 */
	public int getScreenSizeX() {
		return screenSizeX;
	}

	/**
	 * @param screenSizeX
	 *            The screenSizeX to set.
	 */
	public void setScreenSizeX(int screenSizeX) {
		// Pixels; zero means not set.
		this.screenSizeX = screenSizeX;
	}

	/**
	 * @return Returns the screenSizeY.
	 */
	public int getScreenSizeY() {
		return screenSizeY;
	}

	/**
	 * @param screenSizeY
	 *            The screenSizeY to set.
	 */
	public void setScreenSizeY(int screenSizeY) {
		this.screenSizeY = screenSizeY;
	}

	/**
	 * @return Returns the softKeysNumber.
	 */
	public int getSoftKeysNumber() {
		return softKeysNumber;
	}

	/**
	 * @param softKeysNumber
	 *            The softKeysNumber to set.
	 */
	public void setSoftKeysNumber(int softKeysNumber) {
		this.softKeysNumber = softKeysNumber;
	}

	/**
	 * @return Returns the uRL.
	 */
	public String getURL() {
		// The first two letters are upper case, so bean introspection keeps the property name
		// "URL" rather than lowering it. The same applies to "WAPVersion" and "XHTMLVersion".
		return uRL;
	}

	/**
	 * @param url
	 *            The uRL to set.
	 */
	public void setURL(String url) {
		uRL = url;
	}

	/**
	 * @return Returns the wAPVersion.
	 */
	public String getWAPVersion() {
		return wAPVersion;
	}

	/**
	 * @param version
	 *            The wAPVersion to set.
	 */
	public void setWAPVersion(String version) {
		wAPVersion = version;
	}

	/**
	 * @return Returns the xHTMLVersion.
	 */
	public String getXHTMLVersion() {
		return xHTMLVersion;
	}

	/**
	 * @param version
	 *            The xHTMLVersion to set.
	 */
	public void setXHTMLVersion(String version) {
		xHTMLVersion = version;
	}

	/**
	 * @return Returns the vendor.
	 */
	public String getVendor() {
		return vendor;
	}

	/**
	 * @param vendor
	 *            The vendor to set.
	 */
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {

		// Only url, vendor, model and enabled are printed, so profiles differing in capabilities
		// can print alike; null fields print as "null".
		return new StringBuffer("UAProfileImpl, url: ").append(uRL).append(
				" vendor: ").append(vendor).append(" model: ")
				.append(model).append(" enabled: ").append(enabled)
				.toString();
	}

	/**
	 * @return Returns the tableCapable.
	 */
	public boolean isTableCapable() {
		return tableCapable;
	}

	/**
	 * @param tableCapable The tableCapable to set.
	 */
	public void setTableCapable(boolean tableCapable) {
		this.tableCapable = tableCapable;
	}
}
