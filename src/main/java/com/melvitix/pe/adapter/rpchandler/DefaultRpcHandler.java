/*
 * Runs one remote call by turning its data map into a transaction context and passing it to a core
 * controller. The call optionally parses the incoming map, picks a transaction code, executes it,
 * and optionally formats the resulting map. Spring supplies the collaborators through setters and
 * the application context. When a resolver or controller is not set explicitly, afterPropertiesSet
 * looks one up by type, so it must run before handle is called.
 */
package com.melvitix.pe.adapter.rpchandler;

import com.melvitix.pe.adapter.AdapterClientInfo;
import com.melvitix.pe.adapter.AdapterContext;
import com.melvitix.pe.adapter.ClientInfoAware;
import com.melvitix.pe.adapter.CoreControllerAware;
import com.melvitix.pe.adapter.CoreControllerNameAware;
import com.melvitix.pe.adapter.RpcHandler;
import com.melvitix.pe.adapter.TransactionIdResolver;
import com.melvitix.pe.adapter.TransformerAware;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.CoreController;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.transform.Formatter;
import com.melvitix.pe.transform.Parser;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class DefaultRpcHandler implements RpcHandler, CoreControllerAware, CoreControllerNameAware,
        TransformerAware, InitializingBean, ApplicationContextAware {

    /**
     * Held only so that initialisation can search for beans that were not injected; it stays null
     * outside a Spring context.
     */
    private ApplicationContext applicationContext;

    /**
     * Bean name used to pick among several CoreController beans; it is ignored when a controller
     * was injected directly.
     */
    private String coreControllerName;
    private CoreController coreController;
    /**
     * Optional step applied to the incoming map; when null the caller's map is used unchanged.
     */
    private Parser beforeExecute;
    private Formatter afterExecute;
    /**
     * Optional; it may be filled in by initTransactionIdResolver when the context holds exactly
     * one resolver.
     */
    private TransactionIdResolver transactionIdResolver;

    @Override
    public void setCoreController(CoreController coreController) {
        this.coreController = coreController;
    }

    @Override
    public void setBeforeExecute(Parser beforeExecute) {
        this.beforeExecute = beforeExecute;
    }

    @Override
    public void setAfterExecute(Formatter afterExecute) {
        this.afterExecute = afterExecute;
    }

    public void setTransactionIdResolver(TransactionIdResolver transactionIdResolver) {
        this.transactionIdResolver = transactionIdResolver;
    }

    /**
     * The code from the resolver takes priority over the trsCode argument; for example, a resolver
     * returning null with trsCode "T01" runs "T01". clazz and methodName only feed the error
     * message.
     */
    @Override
    public Map<?, ?> handle(Map<?, ?> data, String trsCode, Class<?> clazz,
            String methodName) throws PeException {
        if (beforeExecute != null) {
            // Both arguments are the same map, and the result must itself be a Map or the cast
            // throws ClassCastException.
            data = (Map<?, ?>) beforeExecute.parse(data, data);
        }
        String tc = null;
        if (transactionIdResolver != null) {
            tc = transactionIdResolver.resolve(data);
        }
        if (tc == null) {
            tc = trsCode;
        }
        // Reached when neither the resolver nor the caller supplied a code.
        if (tc == null) {
            throw new IllegalArgumentException(
                    "service " + clazz.getName() + " method " + methodName
                            + " not mapping to a transaction code.");
        }
        
        AdapterContext ctx = new AdapterContext(tc, data);
        // Client info is attached only when the context type implements ClientInfoAware.
        if(ctx instanceof ClientInfoAware){
            ClientInfo clientInfo = createClientInfo(ctx);
            ctx.setClientInfo(clientInfo);
        }
        
        try {
            // A PeException passes through unchanged; any other exception is wrapped in a
            // PeException that keeps its message and cause.
            coreController.execute(ctx);
        } catch (PeException e) {
            throw e;
        }catch (Exception t) {
            throw new PeException(t.getMessage(), t);
        }
        // The result is read from the same context the controller ran against, so changes the
        // controller made to the data map appear here.
        Map<?, ?>result = ctx.getDataMap();
        if (afterExecute != null) {
            result = (Map<?, ?>) afterExecute.format(result, result);
        }
        return result;
    }

    /**
     * Hook for subclasses; this version ignores the context and returns an empty
     * AdapterClientInfo.
     */
    protected AdapterClientInfo createClientInfo(AdapterContext context) {
        return new  AdapterClientInfo();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Both lookups rely on applicationContext, which Spring sets before this callback.
        initTransactionIdResolver();
        initCoreController();
    }
    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {
        this.applicationContext = applicationContext;

    }

    /**
     * An injected resolver is kept. If none is injected, zero resolver beans leave it null, so
     * only trsCode is used, and more than one is rejected.
     */
    private void initTransactionIdResolver() {
        ApplicationContext app = getApplicationContext();
        if (app != null && transactionIdResolver == null) {
            Map<?, TransactionIdResolver> beans = app
                    .getBeansOfType(TransactionIdResolver.class);
            if (beans == null || beans.size() == 0) {
                return;
            } else if (beans.size() != 1) {
                throw new IllegalArgumentException(
                        "TransactionIdResolver exceeds one,pls specify some one ");
            }
            transactionIdResolver = beans.values().iterator()
                    .next();

        }

    }

    private void initCoreController() {
        // The search runs only when no controller was injected. A name that is set but absent from
        // the context falls back to the by-type lookup.
        if (applicationContext != null && this.coreController == null) {

            if (this.coreControllerName != null
                    && applicationContext.containsBean(this.coreControllerName)) {

                Object obj = applicationContext.getBean(this.coreControllerName);
                if (!(obj instanceof CoreController)) {
                    throw new IllegalArgumentException("bean " + this.coreControllerName
                            + " not implemented interface " + CoreController.class.getName());
                }

                this.coreController = (CoreController) obj;

            } else {
                Map<?, CoreController> objects = applicationContext
                        .getBeansOfType(CoreController.class);
                if (objects == null || objects.isEmpty()) {
                    throw new IllegalArgumentException("CoreController not exists");
                }
               
                if (objects.size() > 1) {
                    throw new IllegalArgumentException(
                            "CoreController must be one,but has " + objects.keySet() + ",pls specify coreController in <srv:bridge coreController=\"\"/>");
                }
                this.coreController = objects.values().iterator().next();
            }

        }

        // Also covers the case with no application context and no injected controller.
        if (this.coreController == null) {
            throw new IllegalArgumentException("CoreController not set");
        }
    }

  
    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    
    @Override
    public void setCoreControllerName(String coreControllerName) {
        this.coreControllerName = coreControllerName;

    }

}
