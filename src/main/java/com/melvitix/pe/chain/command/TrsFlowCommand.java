package com.melvitix.pe.chain.command;

import com.melvitix.pe.chain.Command;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.TransactionConfig;
import com.melvitix.pe.trsflow.TrsFlowContext;

import java.util.Map;

/**
 * A transaction flow command.
 * Supported properties:
 * <ui>
 * <li><b>TrsFlowAction</b>: 
 *     <ui>
 *     <li><b>begin</b>: begin a transaction flow</li>
 *     <li><b>c2f</b>: copy data from context to flow</li>
 *     <li><b>f2c</b>: copy data from flow to context</li>
 *     <li><b>clear</b>: clear the transaction flow context</li>
 *     </ui>
 * 
 * </li> 
 * <li><b>TrsFlowFieldList</b>: comma separated list of field names</li>
 */
public class TrsFlowCommand implements Command {

    
    /**
     * @see com.melvitix.pe.chain.Command#execute(com.melvitix.pe.core.Context,java.util.Map)
     * @param ctx
     *            context.
     * @param configs
     *            additional configs which should be object properties like setting, validation etc..
     * @return boolean representing execute steps forward or not.If execution should goto next command node, the return
     *         value should be false
     * @throws PeException PeException.
     */
    public boolean execute(Context ctx, Map configs) throws PeException {
        
        TransactionConfig tc = ctx.getTransactionConfig();
        // With no transaction config or no setting map, the command does nothing and still returns
        // false.
        if(tc!=null){
            Map tcsetting = tc.getSetting();
            if(tcsetting!=null){
                
                // TrsFlowAction must be present whenever a setting map exists. A value that
                // matches no branch does nothing.
                String trsFlowAction = (String)tcsetting.get("TrsFlowAction");
                if(trsFlowAction.equals("begin")){
                    ctx.beginTrsFlow();
                }else if(trsFlowAction.equals("c2f")){
                    TrsFlowContext trsFlowContext = ctx.getTrsFlowContext();
                    // c2f starts a flow when none exists, so copying never needs a separate begin
                    // step.
                    if(trsFlowContext==null){
                        trsFlowContext = ctx.beginTrsFlow();
                    }
                    String trsFlowFieldList = (String)tcsetting.get("TrsFlowFieldList");
                    // Without a field list the whole data map goes to the flow; with one, only the
                    // named fields are copied.
                    if(trsFlowFieldList==null) trsFlowContext.setDataMap(ctx.getDataMap());
                    else{
                        // Names are split on commas without trimming, so "a, b" looks up the key "
                        // b".
                        String[] fields = trsFlowFieldList.split(",");
                        for (String field : fields) {
                            trsFlowContext.setData(field, ctx.getData(field));
                        }
                    }
                }else if(trsFlowAction.equals("f2c")){
                    TrsFlowContext trsFlowContext = ctx.getTrsFlowContext();
                    // f2c with no active flow leaves the context data unchanged.
                    if(trsFlowContext==null){
                    }else{
                        String trsFlowFieldList = (String)tcsetting.get("TrsFlowFieldList");
                        if(trsFlowFieldList==null) ctx.setDataMap(trsFlowContext.getDataMap());
                        else{
                            String[] fields = trsFlowFieldList.split(",");
                            for (String field : fields) {
                                ctx.setData(field, trsFlowContext.getData(field));
                            }
                        }
                    }
                }else if(trsFlowAction.equals("clear")){
                    TrsFlowContext trsFlowContext = ctx.getTrsFlowContext();
                    // clear with no active flow does nothing.
                    if(trsFlowContext==null){
                    }else{
                        trsFlowContext.clear();
                    }
                }
                
            }
        } 
        return false;
    }

}
