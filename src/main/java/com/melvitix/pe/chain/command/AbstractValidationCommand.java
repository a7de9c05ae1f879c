/*
 * Passes every field defined in the transaction config through the subclass's doValidation and
 * writes the returned value back into the context under the same field name, so a subclass can
 * both check and convert values. Fields are visited in the map's iteration order, and a subclass
 * can read values already written from the context.
 */
package com.melvitix.pe.chain.command;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 给数据的赋值校验
 */
public abstract class AbstractValidationCommand extends AbstractChannelCommand {
    protected Log log = LogFactory.getLog(getClass());

    /*
     * 对交易数据定义进行验证和数据域赋值
     * @see com.melvitix.pe.chain.command.AbstractChannelCommand#channelExecute(com.melvitix.pe.core.Context, java.util.Map)
     */
    protected boolean channelExecute(Context context, Map setting) throws PeException {
        Map fields = context.getTransactionConfig().getFields();

        // With no field definitions there is nothing to check, and the same false is returned as
        // after a full pass.
        if (fields == null) return false;

        String fieldName;
        Object fieldDefinition;
        Iterator iter = fields.keySet().iterator();
        while (iter.hasNext()) {
            fieldName = (String) iter.next();
            fieldDefinition = fields.get(fieldName);
            // The returned value always replaces the stored one, so returning null stores null; an
            // exception ends the loop with earlier fields already rewritten.
            context.setData(
                    fieldName,
                    doValidation(
                            fieldName,
                            fieldDefinition,
                            context.getData(fieldName),
                            context));
        }

        return false;
    }

    /**
     * 验证
     *
     * @param fieldName 域名
     * @param fieldDefinition 域名定义
     * @param fieldValue 域值
     * @param context 上下文，可以用来获取之前域的值
     * @return 域值
     * @throws PeException 验证不不过，或者给属性域赋值出现错误
     */
    protected abstract Object doValidation(String fieldName, Object fieldDefinition, Object fieldValue, Context context)
            throws PeException;
}
