/*
 * Renders a security image: the account number with some characters picked as a validation code
 * and drawn in a larger hint font and color, optional name, amount and label/value rows, and a
 * last row with the code label and a hint. create normalizes the account number and sizes the
 * image from the row count. It lets the background factory paint the image, asks the validation
 * code factory for the code positions and string, and draws each row at a possibly shuffled row
 * number. It then hands the image to the exporter and pairs the code string with the exported
 * bytes.
 */
package com.melvitix.pe.ibs.security.image;

import com.melvitix.pe.core.PeException;
import com.melvitix.pe.ibs.security.image.backgroud.BackgroundFactory;
import com.melvitix.pe.ibs.security.image.backgroud.RandomBackgroundFactory;
import com.melvitix.pe.ibs.security.image.exporter.ImageExporter;
import com.melvitix.pe.ibs.security.image.exporter.JpegImageExporter;
import com.melvitix.pe.ibs.security.image.exporter.PngImageExporter;
import com.melvitix.pe.ibs.security.utils.ChineseMoneyUtils;
import com.melvitix.pe.ibs.security.utils.Utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 生成验证码在下方的安全图片
 */
public class SecurityImageGeneratorX implements ISecurityImageGenerator {
    /**
     * Defaults used by create; each can be replaced through its setter, and create reads them on
     * every call, so a replacement applies from the next call.
     */
    private ImageExporter imageExporter = new JpegImageExporter();
    private BackgroundFactory backgroundFactory = new RandomBackgroundFactory();
    private ImageConfig imageConfig = new DefaultImageConfig();
    private ValidationCodeFactory validationCodeFactory = new DefaultValidationCodeFactory();

    /**
     * 使用指定字体和颜色画字符串。调用完后将恢复原有字体和颜色。
     */
    private void drawString(Graphics g, String s, int x, int y, Font font, Color color) {
        // Restoring font and color keeps the graphics state set at the start of create unchanged
        // between draws.
        Font oldFont = g.getFont();
        Color oldColor = g.getColor();
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y);
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    @Override
    public SecurityInfo create(String accountNo, String accountName, String amount, NameValue... info) throws PeException {
        // 规范化卡号
        accountNo = validationCodeFactory.normalize(accountNo, imageConfig.getValidationCodeLength() + 3);

        Font normalFont = imageConfig.getNormalFont();
        Color normalColor = imageConfig.getNormalColor();
        Color color = imageConfig.getHintColor();
        Font codeFont = imageConfig.getHintFont();
        // The hint font size is both the row step base and the advance for code characters; size
        // 20 gives rows 22 pixels tall.
        int validationCodeFontScale = codeFont.getSize();

        // 帐号单独占一行
        int totalLines = 1 + (info == null ? 0 : info.length);
        // totalLines counts the account row, one row per info entry, and one each for name and
        // amount when they are non-null.
        if (accountName != null) {
            totalLines++;
        }
        if (amount != null) {
            totalLines++;
        }

        // 影响图形大小的参数
        int lineHeight = validationCodeFontScale + 2;
        // One extra row is kept for the code row, plus a 10-pixel margin: hint size 20 with
        // account, name and amount rows gives (3+1)*22+10 = 98.
        int imageHeight = (totalLines + 1) * lineHeight + 10;

        BufferedImage image = new BufferedImage(imageConfig.getImageWidth(), imageHeight, BufferedImage.TYPE_INT_RGB);
        // 填充背景
        backgroundFactory.fillBackground(image);

        // 开始填内容
        Graphics g = image.getGraphics();
        // 初始状态，请不要改变
        g.setFont(normalFont);
        g.setColor(Color.BLACK);

        // 生成验证数字的下标
        int[] codeIndex = validationCodeFactory.createValidationCodeIndex(accountNo, imageConfig.getValidationCodeLength());
        // 生成验证码字符串
        String validationCode = validationCodeFactory.createValidationCode(accountNo, codeIndex);

        // 验证码及提示在最后一行
        int[] lineNo = Utils.shuffleLines(totalLines, imageConfig.isShuffleLineNoFlag());

        // index walks lineNo in drawing order: account, then name, amount and info entries, each
        // taking the next row number.
        int index = 0;
        // 计算标签和值之间的位置X
        int positionX = calPositionX(normalFont, info);
        // 标签位置
        int labelPx = 12;

        // 处理帐号
        int accountNoPy = lineNo[index] * lineHeight + validationCodeFontScale;
        index++;
        drawString(g, imageConfig.getAccountNoLabel(), labelPx, accountNoPy, normalFont, normalColor);

        // 内容处理
        int accountNoPx = positionX;

        // The loop expects codeIndex to be at least as long as the normalized account number; a
        // non-zero entry marks a code character.
        for (int i = 0; i < accountNo.length(); i++) {
            char key = accountNo.charAt(i);
            String rand = String.valueOf(key);
            if (codeIndex[i] == 0) {
                // 普通
                drawString(g, rand, accountNoPx, accountNoPy, normalFont, normalColor);
                // Positions advance by point size rather than measured glyph width, so code
                // characters get the wider hint step.
                accountNoPx += normalFont.getSize();
            } else {
                drawString(g, rand, accountNoPx, accountNoPy, codeFont, color);
                accountNoPx += validationCodeFontScale;
            }
        }

        // 处理姓名,有姓名时才输出
        if (accountName != null) {
            // The baseline is row number times row height plus the hint size, so text sits at the
            // bottom of its row; row 0 with size 20 gives y = 20.
            int accountNamePy = lineNo[index] * lineHeight + validationCodeFontScale;
            drawString(g, imageConfig.getAccountNameLabel(), labelPx, accountNamePy, normalFont, normalColor);
            drawString(g, accountName, positionX, accountNamePy, normalFont, normalColor);
            index++;
        }

        // 处理金额，有金额时才输出
        if (amount != null) {
            int amountPy = lineNo[index] * lineHeight + validationCodeFontScale;
            drawString(g, imageConfig.getAmountLabel(), labelPx, amountPy, normalFont, normalColor);


            // 格式化金额
            amount = Utils.normalizeAmount(amount);

            // The normalized amount feeds both the numeric format and the Chinese form, printed
            // side by side.
            drawString(g, Utils.formatAmount(amount) + " " + ChineseMoneyUtils.toChineseAmount(amount), positionX, amountPy,
                    normalFont, normalColor);
            index++;
        }

        if (info != null) {
            // 处理其它信息
            for (int i = index; i < totalLines; i++) {
                // Since totalLines holds one row per info entry, i - index runs from 0 to
                // info.length - 1.
                int py = lineNo[i] * lineHeight + validationCodeFontScale;
                drawString(g, info[i - index].getName(), labelPx, py, normalFont, normalColor);
                drawString(g, info[i - index].getValue(), positionX, py, normalFont, normalColor);
            }
        }

        // 处理验证码
        int codePy = totalLines * lineHeight + validationCodeFontScale;
        // The code row is always row totalLines, below every other row whatever the shuffle flag;
        // three rows and size 20 give y = 86.
        drawString(g, imageConfig.getValidationCodeLabel(), labelPx, codePy, normalFont, normalColor);

        int codePx = positionX;
        // 提示前缀
        drawString(g, imageConfig.getHintPrefix(), codePx, codePy, normalFont, normalColor);
        // Prefix width is estimated as character count times normal font size, plus 5 pixels of
        // spacing.
        codePx += imageConfig.getHintPrefix().length() * normalFont.getSize() + 5;

        // 中间的颜色提示
        String middle = imageConfig.getHintByColor(color);
        // The hint text for the chosen color is drawn in that same font and color, so it matches
        // the code characters.
        drawString(g, middle, codePx, codePy, codeFont, color);
        codePx += middle.length() * validationCodeFontScale;

        // 后缀提示
        drawString(g, imageConfig.getHintSuffix(), codePx + 10, codePy, normalFont, normalColor);
        g.dispose();

        return new SecurityInfo(validationCode, imageExporter.export(image));
    }

    /**
     * Returns where values start: the longest of the account-name label and any non-null info
     * names, in characters, times font size, plus 20; size 14 and a 4-character name give 76.
     */
    private int calPositionX(Font font, NameValue... info) {
        int len = imageConfig.getAccountNameLabel().length();
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getName() != null && info[i].getName().length() > len) {
                    len = info[i].getName().length();
                }
            }
        }
        return font.getSize() * len + 20;
    }

    public void setImageExporter(ImageExporter imageExporter) {
        this.imageExporter = imageExporter;
    }

    public void setBackgroundFactory(BackgroundFactory backgroundFactory) {
        this.backgroundFactory = backgroundFactory;
    }

    public ImageConfig getImageConfig() {
        return imageConfig;
    }

    public void setImageConfig(ImageConfig imageConfig) {
        this.imageConfig = imageConfig;
    }

    public void setValidationCodeFactory(ValidationCodeFactory validationCodeFactory) {
        this.validationCodeFactory = validationCodeFactory;
    }

    /**
     * Renders twenty sample images with a PNG exporter and custom hint colors and texts, writing
     * each to its own file.
     */
    public static void main(String[] args) throws PeException, IOException {
        SecurityImageGeneratorX gen = new SecurityImageGeneratorX();
        gen.setImageExporter(new PngImageExporter());
        DefaultImageConfig ic = (DefaultImageConfig) gen.getImageConfig();
        ic.setHintColors("255,0,255,255,200,0,255,255,0,64,64,64");
        ic.setHints("紫色大号,橙色大号,黄色大号,深灰色大号");
        for (int i = 0; i < 20; i++) {
            SecurityInfo info = gen.create("1234567890123456", "中国人", "123.34", (NameValue[]) null);
            FileOutputStream out = new FileOutputStream("d:/tmp/p" + i + ".jpg");
            out.write(info.getImage());
            out.close();
        }
    }
}
