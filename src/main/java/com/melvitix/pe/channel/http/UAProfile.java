package com.melvitix.pe.channel.http;

/**
 * The UAProfile interface defines the structure for storing User Agent Profiles of WAP
 * clients. Implementations of this interface are used in the
 * {@link WAPClientInfo} interface. The data accessible through
 * the <I>UAProfile</I> interface includes:
 * <ul>
 *   <li>Vendor,
 *   <li>Model,
 *   <li>URL for this UA Profile,
 *   <li>PixelXRatio - ratio of screenSize in Pixels to logical screen size description,
 *   <li>PixelYRatio - ratio of screenSize in Pixels to logical screen size description,
 *   <li>ScreenSizeX in pixels of client display screen,
 *   <li>ScreenSizeY in pixels of client display screen,
 *   <li>ScreenSizeXChar in chars of client display screen,
 *   <li>ScreenSizeYChar in chars of client display screen,
 *   <li>standardFontProportional (boolean),
 *   <li>bitsPerPixel,
 *   <li>colorCapable (boolean),
 *   <li>imageCapable (boolean),
 *   <li>number of hardware- or software-keys,
 *   <li>XHTML version supported,
 *   <li>WAPVersion supported,
 *   <li>frameCapable (boolean),
 *   <li>javaScriptEnabled (boolean),
 *   <li>tableCapable (boolean),
 *   <li>enabled (boolean).
 * </ul>
 * @see WAPClientInfo
 */
public interface UAProfile {

	/**
	 * Returns the URL for the User Agent Profile.
	 * @return the user agent profile's URL.
	 */
	public String getURL();

	/**
	 * Returns the vendor name.
	 * @return the vendor name.
	 */
	public String getVendor();

	/**
	 * Returns the model name.
	 * @return the model name.
	 */
	public String getModel();

	/**
	 * Returns a logical PixelXRatio.
	 * @return the logical PixelXRatio.
	 */
	public int getRatioX();

	/**
	 * Returns a logical PixelYRatio.
	 * @return the logical PixelYRatio.
	 */
	public int getRatioY();

	/**
	 * Returns the screen size in pixels.
	 * @return the screen size in pixels.
	 */
	public int getScreenSizeX();

	/**
	 * Returns the screen size in pixels.
	 * @return the screen size in pixels.
	 */
	public int getScreenSizeY();

	/**
	 * Returns the screen size in characters.
	 * @return the screen size in characters.
	 */
	public int getScreenSizeCharX();

	/**
	 * Returns the screen size in characters.
	 * @return the screen size in characters.
	 */
	public int getScreenSizeCharY();

	/**
	 * Returns true if the browser uses a proportional Font, otherwise false.
	 * @return whether the browser uses a proportional Font.
	 */
	public boolean isStandardFontProportional();

	/**
	 * Returns the bits per pixel.
	 * @return the bits per pixel.
	 */
	public int getBitsPerPixel();

	/**
	 * Returns the colorCapable status.
	 * @return the colorCapable status.
	 */
	public boolean isColorCapable();

	/**
	 * Returns the imageCapable status.
	 * @return the imageCapable status.
	 */
	public boolean isImageCapable();

	/**
	 * Returns the number of hardware- or software-keys.
	 * @return the number of hardware- or software-keys.
	 */
	public int getSoftKeysNumber();

	/**
	 * Returns the XHTML version supported by the client.
	 * @return the XHTML version supported by the client.
	 */
	public String getXHTMLVersion();

	/**
	 * Returns the frameCapable status.
	 * @return the frameCapable status.
	 */
	public boolean isFrameCapable();

	/**
	 * Returns the tableCapable status.
	 * @return the tableCapable status.
	 */
	public boolean isTableCapable();

	/**
	 * Returns the WAP version supported by the client.
	 * @return the WAP version supported by the client.
	 */
	public String getWAPVersion();

	/**
	 * Returns the javaScriptEnabled status.
	 * @return the javaScriptEnabled status.
	 */
	public boolean isJavaScriptEnabled();

	/**
	 * Returns the enabled status.
	 * @return the enabled status.
	 */
	public boolean isEnabled();

}
