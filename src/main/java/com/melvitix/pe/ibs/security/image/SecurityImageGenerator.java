/*
 * Renders a confirmation image and returns it together with a validation code. The account number
 * is drawn with a random set of its characters in a larger bold font of one random color, and a
 * final hint row tells the user to type the digits of that color. Optional payee name, amount
 * (grouped digits plus a Chinese reading from ChineseMoneyUtils) and extra name/value rows follow,
 * each on a row chosen by shuffleLines. All settings are instance fields read on every create
 * call. The finished image is encoded by a JpegImageExporter unless setImageExporter replaces it.
 */
package com.melvitix.pe.ibs.security.image;

import com.melvitix.pe.core.PeException;
import com.melvitix.pe.ibs.security.image.exporter.ImageExporter;
import com.melvitix.pe.ibs.security.image.exporter.JpegImageExporter;
import com.melvitix.pe.ibs.security.image.exporter.PngImageExporter;
import com.melvitix.pe.ibs.security.utils.ChineseMoneyUtils;
import com.melvitix.pe.ibs.security.utils.ColorUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;

/**
 * 安全校验方式图像生成器
 */
@Deprecated
public class SecurityImageGenerator implements ISecurityImageGenerator {
	
	
	//提示语句 
	private static final String codeSeg3 = "字体的数字.";
	private static final String codeSeg2Green = "绿色大号";
	private static final String codeSeg2Red = "红色大号";
	private static final String codeSeg2Blue = "蓝色大号";
	private static final String codeSeg1 = "请输入账号中";
	
	private static final String defaultAccountNoLabel = "收款人账号:";
	private static final String defaultAccountNameLabel = "收款人姓名:";
	private static final String defaultAmountLabel = "交易金额:";
	private static final String defaultCodeLabel = "验  证  码:";
	//字段标签
	private String accountNoLabel = defaultAccountNoLabel;
	private String accountNameLabel = defaultAccountNameLabel;
	private String amountLabel = defaultAmountLabel;
	private String codeLabel = defaultCodeLabel;
	
	//提示语句 
	private String messagePrefix = codeSeg1;
	private String messageSuffix = codeSeg3;
	/**
	 * The word at index i names the color at the same index of the active color list (codeColors,
	 * or defaultCodeColors when that is null or empty). getColorIndex's result indexes this array
	 * directly, so it needs at least as many entries as that list.
	 */
	private String[] messageMiddle = new String[] {codeSeg2Blue,codeSeg2Red,codeSeg2Green};
	//普通内容字体颜色
	private Color normalColor = Color.BLACK;
	
	private int validationCodeLength = 6;
	private int imageWidth = 450;
	private String fontName = "SansSerif";
	private int fontScale = 12;
	private boolean shuffleLineNoFlag = true;
	
	private ImageExporter imageExporter = new JpegImageExporter();
	private SecureRandom secureRandom = new SecureRandom();
	
	/**
	 * Switches to the given font and color, draws, then restores the previous ones, so each call
	 * leaves the Graphics state as it found it.
	 */
	private void drawString(Graphics g,String str,int x,int y,Font font,Color color) {
		Font oldFont = g.getFont();
		Color oldColor = g.getColor();
		g.setFont(font);
		g.setColor(color);
		g.drawString(str, x,y);
		g.setFont(oldFont);
		g.setColor(oldColor);
	}
	
	@Override
	public SecurityInfo create(String accountNo, String accountName, String amount, NameValue... info) throws PeException {
		// Pads the account with random digits to at least validationCodeLength+3 characters, so at
		// least three characters stay in the plain font. With the default of 6, the account 12345
		// gets four random digits and reaches nine characters.
		if(accountNo.length() < (validationCodeLength+3)) {
			accountNo = accountNo+createNRandom(validationCodeLength+3 - accountNo.length());
		}
		
		int validationCodeFontScale = fontScale*150/100;
		
		// One row for the account number, one per info entry, and one each for name and amount
		// when given. The hint row comes after these and is not counted.
		int totalLines = 1 + (info==null?0:info.length);
		if(accountName!=null) totalLines++;
		if(amount!=null) totalLines++;
		int lineHeight = validationCodeFontScale + 2;
		// Example with the default 12-point font, name and amount given and no info: code font 18,
		// lineHeight 20, totalLines 3, height (3+1)*20+10 = 90. The extra row holds the hint.
		int imageHeight = (totalLines+1)*lineHeight+10;
		//提供一个背景图像
		BufferedImage image = new BufferedImage(imageWidth,imageHeight, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		
		//背景色
		Color backgroundColor = getBackgroundColor();
		g.setColor(backgroundColor);
		g.fillRect(0, 0, imageWidth, imageHeight);
		
		//正文
		Font normalFont = new Font(fontName, Font.PLAIN, fontScale);
		g.setFont(normalFont);
		g.setColor(Color.BLACK);
		
		//验证码字体
		Color color = getCodeColor();
		Font codeFont = new Font(fontName, Font.BOLD, validationCodeFontScale);
		//创建验证码帧，即验证码那些字符是从账号取出来的
		int[] codeIndex = createValidationCodeIndex(accountNo);
		String validationCode = createValidationCode(accountNo,codeIndex);		
		
		// lineNo[k] is the row for the k-th block drawn, in the order account, name, amount, info.
		// index counts how many rows have been used.
		int[] lineNo = shuffleLines(totalLines);//行号
		int index = 0;

		//计算文本偏移
		int positionX = calPositionX(info);
		
		int labelPy,labelPx;
		// A row's baseline is row*lineHeight plus the code font size. With the defaults, row 0 has
		// its baseline at 18.
		labelPy = lineNo[index]*lineHeight + validationCodeFontScale;
		labelPx = 12;
		index++;
		
		drawString(g, accountNoLabel, labelPx, labelPy, normalFont,normalColor);
		
		//打印账号，验证码字符使用验证码字体和颜色
		int accountNoPx = positionX;
		for(int i=0;i<accountNo.length();i++) {
			char key = accountNo.charAt(i);
			String rand = String.valueOf(key);
			if(codeIndex[i]==0) {
				drawString(g, rand, accountNoPx, labelPy, normalFont,normalColor);
				// Plain characters advance by fontScale and code characters by the larger size (12
				// versus 18 pixels by default), so highlighted characters get wider slots.
				accountNoPx += fontScale;
			}else {
				drawString(g, rand, accountNoPx, labelPy, codeFont,color);
				accountNoPx += validationCodeFontScale;
			}
		}
		
		if(accountName!=null) {
			labelPy = lineNo[index]*lineHeight + validationCodeFontScale;
			drawString(g,accountNameLabel , labelPx, labelPy, normalFont,normalColor);
			drawString(g, (accountName==null?"":accountName), positionX, labelPy, normalFont,normalColor);
			index++;
		}
		if(amount!=null) {
			labelPy = lineNo[index]*lineHeight + validationCodeFontScale;
			drawString(g,amountLabel , labelPx, labelPy, normalFont,normalColor);
			
			// Rounds to two decimals first. formatAmount relies on the dot and the two digits this
			// produces.
			amount = normalizeAmount(amount);
			drawString(g, formatAmount(amount)+" "+ChineseMoneyUtils.toChineseAmount(amount), positionX, labelPy, normalFont,normalColor);
			index++;
		}
		// The remaining rows belong to info entries, with info[0] on lineNo[index]. The loop stops
		// at totalLines, giving one row per entry.
		for(int i=index;info!=null&&i<totalLines;i++) {
			labelPy = lineNo[i]*lineHeight + validationCodeFontScale;
			drawString(g, info[i-index].getName(), labelPx, labelPy, normalFont,normalColor);
			drawString(g, info[i-index].getValue(), positionX, labelPy, normalFont,normalColor);
		}
		
		//打印验证码提示
		labelPy = totalLines*lineHeight + validationCodeFontScale;
		drawString(g, codeLabel, labelPx, labelPy, normalFont,normalColor);
		labelPx = positionX;
		drawString(g, messagePrefix, labelPx, labelPy, normalFont,normalColor);
		// Horizontal steps are estimated as character count times font size plus small fixed gaps,
		// not measured with FontMetrics.
		labelPx += (messagePrefix.length()*fontScale+5);
		// Picks the hint word for the chosen color by its position in the active color list.
		String middle = messageMiddle[getColorIndex(color)];
		drawString(g, middle , labelPx, labelPy, codeFont, color);		
		labelPx += (middle.length()*validationCodeFontScale);
		drawString(g, messageSuffix, labelPx+10, labelPy, normalFont,normalColor);
		// Releases the Graphics before the image is handed to the exporter.
		g.dispose();
		return new SecurityInfo(validationCode, imageExporter.export(image));
	}
	
	/**
	 * The text column starts after the longest label: the account label or any longer info name,
	 * at fontScale pixels per character plus 20. The name and amount labels are not counted. The
	 * default six-character account label at size 12 gives 12*6+20 = 92.
	 */
	private int calPositionX(NameValue... info) {
		int len = accountNoLabel.length();
		if(info!=null) {
			//以最前标签为长，如果后面的有字符超过这个长度，以最长为准
			for(int i=0;i<info.length;i++) {
				if(info[i].getName()!=null && info[i].getName().length() > len) {
					len = info[i].getName().length();
				}
			}
		}
		return fontScale*len+20;
	}

	/**
	 * 创建验证码，根据帧选取账号字符
	 * @param accountNo 账号
	 * @param codeIndex 验证码帧
	 * @return 验证码
	 */
	private String createValidationCode(String accountNo,int[] codeIndex) {
		StringBuffer buf = new StringBuffer(validationCodeLength);
		for(int i=0;i<accountNo.length();i++) {
			// Walks positions left to right, so the code lists characters in account order, not in
			// the order they were chosen.
			if (codeIndex[i] == 1)
				buf.append(accountNo.charAt(i));
		}
		return buf.toString();
	}

	/**
	 * 打乱显示文本的行序号
	 * @param lines 行数
	 * @return 随机行序
	 */
	private int[] shuffleLines(int lines) {
		// Starts from the identity order. When shuffling is on, it makes lines random swap
		// attempts and skips those where both picks are equal. With a single line, the order
		// cannot change.
		int[] rows = new int[lines];
		for(int i=0;i<lines;i++) rows[i] = i;
		
		if(shuffleLineNoFlag) {
			for(int i=0;i<lines;i++) {
				int l1 = secureRandom.nextInt(lines);
				int l2 = secureRandom.nextInt(lines);
				if(l1!=l2) {
					int tmp = rows[l1];
					rows[l1] = rows[l2];
					rows[l2] = tmp;
				}
			}
		}
		return rows;
	}
	
	/**
	 * 根据账号创建验证码帧
	 * <pre>
	 * 随机选取账号中不重复的位置，个数为验证码长度与账号长度的较小值
	 * </pre>
	 * @param accountNo 账号
	 * @return 验证码帧
	 */
	private int[] createValidationCodeIndex(String accountNo) {
		int[] codeIndex = new int[accountNo.length()];
		int len = Math.min(validationCodeLength, accountNo.length());
		// A repeated pick is retried without counting, so exactly len distinct positions end up
		// marked with 1.
		for(int i=0;i<len;) {
			int m = secureRandom.nextInt(accountNo.length());
			if (codeIndex[m] != 0)
				continue;
			i++;
			codeIndex[m] = 1;
		}
		return codeIndex;
	}
	
	private static final Color[] defaultCodeColors = {Color.BLUE, Color.RED, Color.GREEN};
	private Color[] codeColors = null;
	
	private Color getCodeColor() {
		// A null or empty custom list falls back to the three defaults. getColorIndex applies the
		// same rule, so the index it finds matches this choice.
		if(codeColors==null || codeColors.length==0) {
			int m = secureRandom.nextInt(defaultCodeColors.length);
			return defaultCodeColors[m];
		}
		int m = secureRandom.nextInt(codeColors.length);
		return codeColors[m];
	}
	
	private int getColorIndex(Color color) {
		if(codeColors==null || codeColors.length==0) {
			for(int i=0;i<defaultCodeColors.length;i++) {
				if(defaultCodeColors[i].equals(color)) {
					return i;
				}
			}
		}else {
			for(int i=0;i<codeColors.length;i++) {
				if(codeColors[i].equals(color)) {
					return i;
				}
			}
		}
		
		throw new IllegalStateException("Color "+color+" not exists");
	}
	
	/**
	 * 验证码颜色属性
	 * @param colorStr r,g,b
	 */
	public void setCodeColors(String colorStr) {
		// Replaces the color list used by the next create. setMessageMiddle must supply a word for
		// each color, in the same positions.
		this.codeColors = ColorUtils.toColorArray(colorStr);
	}
	
	/**
	 * 验证码的长度
	 * @param validationCodeLength 验证码长度
	 */
	public void setValidationCodeLength(int validationCodeLength) {
		this.validationCodeLength = validationCodeLength;
	}

	/**
	 * 图像横向宽度
	 * @param imageWidth 图像横向宽度
	 */
	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}


	/**
	 * 补偿截取长度时的数字
	 * @param n 长度
	 * @return 数字字符串
	 */
	private String createNRandom(int n) {
		StringBuilder newRandom = new StringBuilder(10);
		// Appends n random decimal digits. An n of zero or less yields an empty string.
		for (int i = 1; i <= n; i++) {
			newRandom.append(secureRandom.nextInt(10));
		}
		return newRandom.toString();
	}
	
	private static final Color[] defaultBackgroundColors = {
			new Color(0xF1,0xDD,0x8D), //#F1DD8D
			new Color(0xD7,0xA8,0xD7), //#D7A8D7
			new Color(0xAA,0xFF,0xFF), //#AAFFFF
			new Color(0xC1,0xC1,0xFF), //#C1C1FF
			new Color(0xFF,0xC4,0xC4), //#FFC4C4
			new Color(0xA2,0xFF,0xA2)  //#A2FFA2
	};
	private Color[] backgroundColors = null;
	/**
	 * 根据随机数取一种背景图像颜色
	 * @return 背景图像颜色
	 */
	private Color getBackgroundColor() {
		// Same fallback as getCodeColor: a null or empty custom list means the six built-in
		// colors.
		if(backgroundColors==null || backgroundColors.length==0) {
			int index = secureRandom.nextInt(defaultBackgroundColors.length);
			return defaultBackgroundColors[index];
		}
		int index = secureRandom.nextInt(backgroundColors.length);
		return backgroundColors[index];
	}
	
	public void setBackgroundColors(String colorStr) {
		this.backgroundColors = ColorUtils.toColorArray(colorStr);
	}

	/**
	 * 格式化金额字符串，四舍五入为两位小数
	 * @param amountStr 金额
	 * @return 格式化后的金额
	 */
	private String normalizeAmount(String amountStr) {
		// Null or blank input becomes 0, which gives 0.00. Other values are rounded half up, so
		// 123.345 becomes 123.35. A non-numeric string makes the BigDecimal constructor throw
		// NumberFormatException.
		if(amountStr==null || amountStr.trim().length()==0) {
			amountStr = "0";
		}
		BigDecimal dec = new BigDecimal(amountStr.trim()).setScale(2, RoundingMode.HALF_UP);
		return dec.toPlainString();
	}

	/**
	 * Inserts thousands separators into the integer part of a string with a dot and two decimals.
	 * For 1234567.89 the dot is at 7, so 7%3 = 1 leading digit is copied, then a comma and the
	 * groups 234 and 567, giving 1,234,567.89. For 12.50 the tail is 2 and index/3 is 0, so no
	 * comma is added.
	 */
	private String formatAmount(String amountStr) {
		int index = amountStr.indexOf(".");
		StringBuffer buf = new StringBuffer();
		int tail = index%3;
		if(tail!=0) {
			for(int i=0;i<tail;i++) {
				buf.append(amountStr.charAt(i));
			}
			if((index/3)!=0) buf.append(",");//如果只有2位，则不要逗号
		}
		for(int i=tail;i<index;i+=3) {
			if(i!=tail) buf.append(",");
			buf.append(amountStr.charAt(i));
			buf.append(amountStr.charAt(i+1));
			buf.append(amountStr.charAt(i+2));
		}
		// Only the two digits after the dot are copied.
		buf.append(".");
		buf.append(amountStr.charAt(index+1));
		buf.append(amountStr.charAt(index+2));
		return buf.toString();
	}
	
	public void setFontScale(int fontScale) {
		this.fontScale = fontScale;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
	
	/**
	 * 是否打乱行序号
	 * @param shuffleLineNo 是否打乱行序号，默认为true
	 */
	public void setShuffleLineNo(boolean shuffleLineNo) {
		this.shuffleLineNoFlag = shuffleLineNo;
	}
	
	public void setImageExporter(ImageExporter imageExporter) {
		this.imageExporter = imageExporter;
	}
	
	public void setAccountNoLabel(String accountNoLabel) {
		this.accountNoLabel = accountNoLabel;
	}

	public void setAccountNameLabel(String accountNameLabel) {
		this.accountNameLabel = accountNameLabel;
	}

	public void setAmountLabel(String amountLabel) {
		this.amountLabel = amountLabel;
	}

	public void setCodeLabel(String codeLabel) {
		this.codeLabel = codeLabel;
	}

	public void setMessagePrefix(String messagePrefix) {
		this.messagePrefix = messagePrefix;
	}

	public void setMessageSuffix(String messageSuffix) {
		this.messageSuffix = messageSuffix;
	}

	public void setMessageMiddle(String messageMiddle) {
		// A plain comma split. Entries line up by position with the code color list.
		this.messageMiddle = messageMiddle.split(",");
	}

	public void setNormalColor(String colorStr) {
		// A null parse result keeps the current color.
		Color color = ColorUtils.toColor(colorStr);
		if(color!=null) {
			this.normalColor = color;
		}
	}

	/**
	 * Demo driver: renders twenty images with a PNG exporter, a custom code-color string and four
	 * hint words, and writes each image's bytes to a file.
	 */
	public static void main(String[] args) throws PeException, IOException {
		SecurityImageGenerator gen = new SecurityImageGenerator();
		gen.setImageExporter(new PngImageExporter());
		
		gen.setCodeColors("255,0,255,255,200,0,255,255,0,64,64,64");
		gen.setMessageMiddle("紫色大号,橙色大号,黄色大号,深灰色大号");
		
		for(int i=0;i<20;i++) {
			SecurityInfo info = gen.create("1234567890123456", "中国人", "123.34", (NameValue[])null);
			FileOutputStream out = new FileOutputStream("d:/tmp/p"+i+".jpg");
			out.write(info.getImage());
			out.close();
		}
	}
}
