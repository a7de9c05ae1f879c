package com.melvitix.pe.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Utilities: resident ID conversion and checking, Chinese upper-case amounts.
 */
public class UtilsTest {

	@Test
	public void idConversionAndCheckDigit() {
		assertEquals("310110196910016836", IDUtil.to18Id("310110691001683"));
		assertTrue(IDUtil.isValid("310110196910016836"));
		assertFalse(IDUtil.isValid("310110196910016835"));
		assertTrue(IDUtil.isValid("11010519491231002x"));
	}

	@Test
	public void chineseAmount() {
		assertEquals("零圆", ChineseMoneyUtil.toChineseAmount("0"));
		assertEquals("壹仟零壹圆整", ChineseMoneyUtil.toChineseAmount("1001"));
		assertEquals("壹万贰仟叁佰肆拾伍圆陆角柒分", ChineseMoneyUtil.toChineseAmount("12345.678"));
		assertEquals("伍分", ChineseMoneyUtil.toChineseAmount("0.05"));
		assertEquals("壹拾万圆零伍分", ChineseMoneyUtil.toChineseAmount("100000.05"));
		assertEquals("壹佰贰拾叁亿肆仟伍佰陆拾柒万捌仟玖佰零壹圆整", ChineseMoneyUtil.toChineseAmount("12345678901"));
		assertEquals("壹万亿圆整", ChineseMoneyUtil.toChineseAmount("1000000000000"));
	}
}
