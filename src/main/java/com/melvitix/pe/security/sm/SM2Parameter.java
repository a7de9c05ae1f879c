/*
 * Holds public mutable fields of BigInteger, byte array and Bouncy Castle ECPoint types, with no
 * methods or checks on what callers store.
 */
package com.melvitix.pe.security.sm;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2运算过程中的中间值
 */
public class SM2Parameter {
    public BigInteger _e;
    public BigInteger _e_sq;
    public byte[] _MLine;
    public byte[] _MLine_sq;
    public ECPoint _p0_sq;
    public ECPoint _p00_sq;
    public ECPoint _p1;
    public ECPoint _p1_sq;
    public ECPoint _Point_C1;
    public ECPoint _p2;
    public byte[] _u, _Crypt_t;
    /**
     * Only primitive field: it starts at 0, while all others start null.
     */
    public int _klen;
    public byte[] _C1, _C2, _C3;

    public BigInteger _x2_, _tA, _tB, _x1_;
    public ECPoint _V, _U;
    public BigInteger _Sign_t;
    public BigInteger _OneAddda_1;
}
