package com.melvitix.pe.ibs.security.image;

import java.awt.Color;
import java.awt.Font;

/**
 * 图像配置接口
 */
public interface ImageConfig {
	/**
	 * 随机获取一种提示使用的字体颜色
	 * @return Color值
	 */
	Color getHintColor();
	/**
	 * 根据颜色返回提示文字
	 * @param color 颜色
	 * @return 提示文字
	 */
	String getHintByColor(Color color);
	/**
	 * 提示文字的头部，如前缀
	 * @return 非空字符串
	 */
	String getHintPrefix();
	/**
	 * 提示文字的尾部，如后缀
	 * @return 非空字符串
	 */
	String getHintSuffix();
	/**
	 * 图像宽度
	 * @return 图像宽度
	 */
	int getImageWidth();
	/**
	 * 普通字体
	 * @return 字体
	 */
	Font getNormalFont();
	/**
	 * 提示使用字体
	 * @return 字体
	 */
	Font getHintFont();
	/**
	 * 普通内容字体颜色
	 * @return 字体颜色
	 */
	Color getNormalColor();
	/**
	 * 获取验证码长度
	 * @return 验证码长度
	 */
	int getValidationCodeLength();
	/**
	 * 返回账号字段使用的标签
	 * @return 标签
	 */
	String getAccountNoLabel();
	/**
	 * 返回账号名字段的标签
	 * @return 标签
	 */
	String getAccountNameLabel();
	/**
	 * 返回交易金额使用的标签
	 * @return 标签
	 */
	String getAmountLabel();
	/**
	 * 返回验证码字段的标签
	 * @return 标签
	 */
	String getValidationCodeLabel();
	/**
	 * 是否打乱行号
	 * @return 是否打乱行号
	 */
	boolean isShuffleLineNoFlag();
}
