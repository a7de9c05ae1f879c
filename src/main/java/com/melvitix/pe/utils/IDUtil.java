/*
 * Checks 15- or 18-digit ID numbers and widens 15-digit ones to 18. isValid matches the digit
 * pattern and, for 18 characters, compares the last one with getValidCode; to18Id validates first,
 * inserts "19" after the six-digit prefix, then computes the check character from the first 17
 * digits.
 */
package com.melvitix.pe.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 身份证工具类
 * 只包含判断身份证是否有效，以及15位身份证转为18位身份证的功能
 */
public class IDUtil {

	private IDUtil() {
	}
	//加权因子
	private static int[] Weight=new int[]{7,9,10,5,8,4,2,1,6,3,7,9,10,5,8,4,2};
	//校验码
	private static char[] Code="10X98765432".toCharArray();
	/**
	 * 根据15位身份证获取18位身份证
	 * 
	 * @param id15
	 *            15位的身份证号，如果不是15位身份证或不合法的身份证，会出异常
	 * @return 18位的身份证
	 */
	public static String to18Id(String id15) {
		if(id15==null || id15.length()!=15 || !isValid(id15))
			throw new IllegalArgumentException("ID is not valid:'"+id15+"'");
		char[] chars15=id15.toCharArray();
		char[] chars18=new char[18];
		//拷贝前6位
		System.arraycopy(chars15,0,chars18,0,6);
		//加入年代
		chars18[6]='1';
		chars18[7]='9';
		//后面所有的
		System.arraycopy(chars15,6,chars18,8,9);
		//加入校验码
		chars18[17]=getValidCode(chars18);
		return new String(chars18);
	}
	
	/**
	 * 按照加权因子和校验码计算18位身份证的最后一位号码。计算过程如下：
	 * 将17位数字和系数相乘的结果相加
	 * 用加出来和除以11，看余数是多少
	 * 余数只可能有0 1 2 3 4 5 6 7 8 9 10这11个数字。
	 * 其分别对应的最后一位身份证的号码为1 0 X 9 8 7 6 5 4 3 2 然后在结合前17位数字按位正确。 
	 * @param idchar 18位身份证的ascii码列表
	 * @return 最后一位身份证校验码。
	 */
	//校验算法
	private static char getValidCode(char[] idchar){
		int sum=0;
		for(int i=0;i<17;i++){
			// Subtracting 48 turns an ASCII digit into its value; only the first 17 entries are
			// read, so slot 17 may be empty.
			sum+=(idchar[i]-48)*Weight[i];
		}
		// The remainder 0 to 10 picks the check character: 0 gives '1', 2 gives 'X'.
		return Code[sum%11];
	}
	
	/**
	 * 判断输入的身份证是否有效，可以是15位或18位的身份证
	 */
	public static boolean isValid(String id) {
		//宽允的正则表达式，简单的校验而已，不需要扣得过分仔细。
		Pattern p=Pattern.compile("\\d{15}|\\d{17}[x,X,0-9]");
		Matcher m=p.matcher(id);
		if(m.matches()){
			char[] idchar=id.toCharArray();
			if(idchar.length==18){
				// A lowercase x is accepted as the check character.
				boolean b=(Character.toUpperCase(idchar[17]))==getValidCode(idchar);
				if(!b) 
					return false;
			}
			return true;
		}else{
			return false;			
		}
	}

	/**
	 * 测试方法
	 */
	public static void main(String[] args) {
		String id="310110691001683";
		System.out.println(to18Id(id));
		System.out.println(isValid("310110196910016836"));
	}
}
