package com.melvitix.pe.accesscontrol.token;

import com.melvitix.pe.core.PeRuntimeException;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.Random;

public class TokenList implements Serializable {

    private int timeoutSeconds;

    private int capacity;

    private int idLength = 6;

    private boolean numeric;

    /**
     * Holds the oldest token first. Every read and write synchronizes on this list.
     */
    private LinkedList tokens = new LinkedList();

    private static Random random = new SecureRandom();

    /**
     * @param capacity
     * @param timeoutSeconds
     * @param idLength
     */
    public TokenList(int capacity,int timeoutSeconds,int idLength) {
        super();
        this.capacity = capacity;
        this.timeoutSeconds = timeoutSeconds;
         this.idLength = idLength;
    }

    /**
     * @param numeric token ids of decimal digits only
     */
    public TokenList(int capacity,int timeoutSeconds,int idLength,boolean numeric) {
        this(capacity, timeoutSeconds, idLength);
        this.numeric = numeric;
    }
 
    public String toString() {
        return new StringBuffer(getClass().getName()).append(" :")
            .append(tokens).toString();
    }
    /**
     * 得到一个新的号码
     *
     * @return
     */
    public String getNextTokenId() {
        // The value is made non-negative, written in base 36 (base 10 when numeric), then left-padded with zeros or cut
        // to its last idLength characters. For example, with idLength 6, "zz" becomes "0000zz".
        long token = random.nextLong();
        if (token < 0) {
            // 绝对值
            token = -token;
        }
        StringBuffer ret = new StringBuffer(Long.toString(token, numeric ? 10 : 36));
        // 不足的前面补0
        while (ret.length() < idLength) {
            ret.insert(0, '0');
        }
        if (ret.length() > idLength) {
            // 超长的话,得到后面部分
            return ret.substring(ret.length() - idLength);
        } else {
            return ret.toString();
        }
    }

    /**
     * @param token
     */
    public void add(Token token) {
        synchronized (tokens) {
            tokens.addLast(token);
            // Over capacity the oldest token is evicted, so at most capacity tokens are kept.
            if (tokens.size() > capacity) {
                // 现在尺寸满了，去掉第一个
                tokens.removeFirst();
            }
        }
    }

    /**
     *
     * @param uniqueId
     * @return
     */
    public Token get(String uniqueId) {
        synchronized (tokens) {
            for (int i = 0; i < tokens.size(); i++) {
                Token theToken = (Token) tokens.get(i);
                // The first token with a matching id is removed whether valid or expired, so each
                // token works once. An expired one raises token_timeout, and an unknown id returns
                // null.
                if (theToken.getUniqueId().equals(uniqueId)) {
                    // 找到了该Token
                    if (System.currentTimeMillis() - theToken.getAccessDate() > timeoutSeconds * 1000) {
                        // 时间到时
                        tokens.remove(i);
                        throw new PeRuntimeException("token_timeout");
                    }
                    tokens.remove(i);
                    return theToken;
                }
            }
        }
        return null;
    }

}
