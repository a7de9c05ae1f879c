package com.melvitix.pe.transform.stream.field;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Field;
import com.melvitix.pe.transform.stream.Util;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 压缩BCD码Decimal字段转换器。
 */
public class PackDecimalTransformer extends Field {
    private int decimal;

    private boolean signed = true;

    public Object format(Object obj, Map attributes) throws TransformException {
        try {
            obj = super.format(obj, attributes);
            if (obj == null)
                return null;
            if (obj instanceof Number) {
                if (obj instanceof java.math.BigInteger)
                    obj = new BigDecimal((java.math.BigInteger) obj);
                else if (obj instanceof Long || obj instanceof Integer || obj instanceof Short || obj instanceof Byte)
                    obj = BigDecimal.valueOf(((Number) obj).longValue());
                else if (obj instanceof Float)
                    obj = new BigDecimal(obj.toString());
                else if (!(obj instanceof BigDecimal))
                    obj = BigDecimal.valueOf(((Number) obj).doubleValue());
                obj = ((BigDecimal) obj).setScale(getDecimal(), BigDecimal.ROUND_HALF_UP).
                       toString();
            }
            if (obj instanceof java.util.Date) {
                switch (getLength()) {
                    case 6:
                        if (!(obj instanceof java.sql.Time)) {
                            obj = new java.sql.Time(((java.util.Date) obj) .getTime());
                        }
                        obj = Util.scale(((java.sql.Time) obj).toString(), ":", 6);
                        break;
                    case 8:
                        if (obj.getClass() != java.sql.Date.class) {
                            obj = new java.sql.Date(((java.util.Date) obj) .getTime());
                        }
                        obj = Util.scale(((java.sql.Date) obj).toString(),"-", 8);
                        break;
                    default:
                        obj = Util.dateToString((java.util.Date) obj, "yyyyMMddHHmmss");
                }
            }
            if (obj instanceof String) {
                if (getDecimal() != 0) {
                    String newObj = Util.amount((String) obj, getLength(), getDecimal());
                    if(newObj == null)
                    {
                        throw new TransformException(getClass().getName() + ".format invalid amount: " + getName() + "data: " + obj);
                    }
                    else
                    {
                        obj = newObj;
                    }
                }
                if(isSigned())
                {
                    obj = Util.packDecimal((String) obj + "F");
                }
                else
                {
                    obj = Util.packDecimal((String) obj);
                }

            } else {
                throw new TransformException(getClass().getName() +
                                         ".format unsupported type: " + getName() +
                                         "Class: " + obj.getClass().getName());
            }
        } catch (final Exception e) {
            TransformException transformException = new TransformException(getClass().getName() + ".format error: " + getName(), e);
            throw transformException;
        }
        return obj;
    }

    public Object parse(Object obj,  Map attributes) throws TransformException {
        String str;
        try {
            if(isSigned())
            {
                str = Util.formatPackDecimal((byte[]) obj, getDecimal());
            }
            else
            {
                str = Util.unPackDecimal((byte[]) obj);
                if (getDecimal() != 0)
                    str = Util.formatDecimal(str, getDecimal());
            }
        } catch (final Exception e) {
            TransformException transformException =  new TransformException(getClass().getName() + ".parse error: " + getName(),e);
            throw  transformException;
        }
        return str;
    }

    public int getDecimal() {
        return decimal;
    }

    public void setDecimal(int decimal) {
        this.decimal = decimal;
    }

    public int getRealLength() {
        if(isSigned())
        {
            return (getLength() / 2) + 1;
        }
        else
        {
            return (getLength() + 1) / 2;
        }
    }

    /**
     * 设置使用压缩BCD编码时，是否要预留首个字节位作为符号位。
     * 默认为true，表示使用首字节作为符号位。
     *
     * @return true:预留首个字节位作为符号位；false：不预留首个字节位作为符号位。
     */
    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }
}
