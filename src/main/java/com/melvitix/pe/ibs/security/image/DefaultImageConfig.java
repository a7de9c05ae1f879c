/*
 * Holds the settings an image renderer reads: field labels, the parts of the hint sentence, image
 * width, font name and size, code length, plain text color and the row-shuffle flag. Setters
 * accept plain strings or numbers. The hints and hintColors arrays are parallel. A caller first
 * draws a random color with getHintColor, then passes that same color to getHintByColor to get the
 * hint word at the matching position. Both fonts are built fresh on each call from fontName and
 * fontScale, so setter changes take effect on the next request.
 */
package com.melvitix.pe.ibs.security.image;

import com.melvitix.pe.ibs.security.utils.ColorUtils;

import java.awt.Color;
import java.awt.Font;
import java.security.SecureRandom;

/**
 * 图像生成配置默认实现类
 * 
 */
public class DefaultImageConfig implements ImageConfig {
	//提示字符串的前缀
	private String hintPrefix = "请输入账号中";
	//提示字符串的后缀
	private String hintSuffix = "字体的数字.";
	//提示字符串
	private String[] hints = new String[] {"蓝色大号","红色大号","绿色大号"};
	//验证码字段展示的字体颜色
	private Color[] hintColors = new Color[] {Color.BLUE, Color.RED, Color.GREEN};
	//系列标签
	private String accountNoLabel = "收款人账号:";
	private String accountNameLabel = "收款人姓名:";
	private String amountLabel = "交易金额:";
	private String validationCodeLabel = "验  证  码:";
	//图像宽度
	private int imageWidth = 450;
	//验证码长度
	private int validationCodeLength = 6;
	//字体
	private String fontName = "SansSerif";
	//字体大小
	private int fontScale = 12;
	//普通内容字体颜色
	private Color normalColor = Color.BLACK;
	//是否打乱行号
	private boolean shuffleLineNoFlag = true;
	
	private SecureRandom random = new SecureRandom();

	@Override
	public Color getHintColor() {
		// Uniform random pick over the configured colors. The default has three entries, and
		// setHintColors rejects an empty list, so nextInt always gets a positive bound.
		return hintColors[random.nextInt(hintColors.length)];
	}

	@Override
	public String getHintByColor(Color color) {
		// Linear search using Color.equals, so the first matching entry wins if a color appears
		// twice. A match past the end of hints triggers the first exception; a color not in the
		// list triggers the second.
		for(int i=0;i<hintColors.length;i++) {
			if(hintColors[i].equals(color)) {
				if(i<hints.length) {
					return hints[i];
				}else {
					throw new IllegalStateException("the length of hints not equals the length of hintColors");
				}
			}
		}
		throw new IllegalStateException("Color ["+color+"] not exists in hintColors");		
	}

	@Override
	public String getHintPrefix() {
		return hintPrefix;
	}

	public void setHintPrefix(String hintPrefix) {
		this.hintPrefix = hintPrefix;
	}

	@Override
	public String getHintSuffix() {
		return hintSuffix;
	}

	public void setHintSuffix(String hintSuffix) {
		this.hintSuffix = hintSuffix;
	}

	@Override
	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	@Override
	public Font getNormalFont() {
		return new Font(fontName, Font.PLAIN, fontScale);
	}

	@Override
	public Font getHintFont() {
		// The hint font is 1.5 times the normal size, using integer division. For example, 12
		// gives 18, and 13 gives 1950/100 = 19.
		int validationCodeFontScale = fontScale*150/100;
		return new Font(fontName, Font.BOLD, validationCodeFontScale);
	}

	@Override
	public Color getNormalColor() {
		return normalColor;
	}

	public void setHints(String hintStr) {
		// A comma-separated string such as 蓝色大号,红色大号 becomes two entries. They must line up by
		// position with the colors set through setHintColors.
		this.hints = hintStr.split("\\,");
	}

	/**
	 * 提示字符串的颜色
	 * @param colorStr 颜色字符串
	 */
	public void setHintColors(String colorStr) {
		// An empty parsed list is rejected, so getHintColor keeps a non-empty array to pick from.
		this.hintColors = ColorUtils.toColorArray(colorStr);
		if(this.hintColors.length==0)
			throw new IllegalArgumentException("color string is not valid");
	}

	@Override
	public int getValidationCodeLength() {
		return validationCodeLength;
	}

	public void setValidationCodeLength(int validationCodeLength) {
		this.validationCodeLength = validationCodeLength;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public void setFontScale(int fontScale) {
		this.fontScale = fontScale;
	}

	/**
	 * 普通内容字体的颜色
	 * @param colorStr 颜色字符串(0,0,0)
	 */
	public void setNormalColor(String colorStr) {
		// A null parse result leaves the current color in place instead of clearing it.
		Color color = ColorUtils.toColor(colorStr);
		if(color!=null) {
			this.normalColor = color;
		}
	}

	@Override
	public String getAccountNoLabel() {		
		return accountNoLabel;
	}

	public void setAccountNoLabel(String accountNoLabel) {
		this.accountNoLabel = accountNoLabel;
	}

	@Override
	public String getAccountNameLabel() {
		return accountNameLabel;
	}

	public void setAccountNameLabel(String accountNameLabel) {
		this.accountNameLabel = accountNameLabel;
	}

	@Override
	public String getAmountLabel() {
		return amountLabel;
	}

	public void setAmountLabel(String amountLabel) {
		this.amountLabel = amountLabel;
	}

	@Override
	public String getValidationCodeLabel() {
		return validationCodeLabel;
	}

	public void setValidationCodeLabel(String validationCodeLabel) {
		this.validationCodeLabel = validationCodeLabel;
	}

	@Override
	public boolean isShuffleLineNoFlag() {
		return shuffleLineNoFlag;
	}

	public void setShuffleLineNoFlag(boolean shuffleLineNoFlag) {
		this.shuffleLineNoFlag = shuffleLineNoFlag;
	}

}
