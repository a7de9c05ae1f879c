/*
 * A plain bag of public mutable fields with no behaviour.
 */
package com.melvitix.pe.security.sm;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2运算结果
 */
public class SM2Result {
    public BigInteger r;
    public BigInteger s;

    /**
     * Boxed Boolean: null rather than false until assigned.
     */
    public Boolean check;
    public ECPoint RB;

    public byte[] SA;
    public byte[] SB;

    public byte[] C;
    public byte[] M_sq;
    public Boolean isSuccess;
}
