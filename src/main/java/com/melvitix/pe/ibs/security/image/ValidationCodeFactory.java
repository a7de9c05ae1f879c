package com.melvitix.pe.ibs.security.image;

/**
 * create() indexes the array from createValidationCodeIndex by every character position of the
 * normalized account number, and nonzero marks a code digit.
 */
public interface ValidationCodeFactory {
    /**
     * 账号规范化
     * 
     * @param s
     *            原始卡号
     * @param fixLen
     *            目标长度
     * @return 处理后的卡号
     */
    String normalize(String s, int fixLen);

    /**
     * 随机创建验证码的下标
     * 
     * @param accountNo
     *            账号
     * @param codeLen
     *            验证码长度
     */
    int[] createValidationCodeIndex(String accountNo, int codeLen);

    /**
     * 根据下标，创建验证码
     */
    String createValidationCode(String accountNo, int[] codeIndex);
}
