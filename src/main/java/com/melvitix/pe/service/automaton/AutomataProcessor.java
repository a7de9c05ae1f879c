/*
 * Rewrites the path of each Automaton bean after Spring initializes it, so that relative paths
 * become absolute before the automaton is used. A path that begins with a dot names a parent
 * automaton bean. The processor looks that bean up in the application context and joins its path
 * with the remaining text. Beans that are not automata, and automata whose path is empty or has no
 * leading dot, pass through unchanged.
 */
package com.melvitix.pe.service.automaton;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.support.ApplicationObjectSupport;

public class AutomataProcessor extends ApplicationObjectSupport
    implements BeanPostProcessor {
    
    protected final Log logger = 
        LogFactory.getLog(getClass());
    
    public Object postProcessBeforeInitialization(
        Object bean, String beanName)
        throws BeansException {
        
        // No work is done before initialization, because the path property is only final once
        // Spring has set the bean's properties.
        return bean;
    }
    
    public Object postProcessAfterInitialization(
        Object bean, String beanName) {
        
        if(bean instanceof Automaton) {
            
            Automaton automaton = (Automaton)bean;
            String path = automaton.getPath();
            
            // a path starting with '.' is relative to the parent automaton's path
            if(path.length() > 0 && path.charAt(0) == '.') {
                
                // Example: the path ".order" gives the parent id "order".
                String parentId = path.substring(1);
                // getBean returns the parent as the context holds it, so the parent's own path is
                // whatever it holds at that moment.
                String parentPath = 
                    ((Automaton)getApplicationContext()
                        .getBean(parentId)).getPath();
                
                StringBuffer newPath = new StringBuffer();
                
                // When the parent's path is empty the result is just the parent id, so ".order"
                // becomes "order". If the parent's path is "shop", the result is "shop" plus
                // ".order", giving "shop.order".
                if(parentPath.length() == 0) {
                    newPath.append(parentId);
                }
                else {
                    newPath.append(parentPath).append(path);
                }
                
                if(logger.isDebugEnabled()) {
                    
                    logger.debug(
                        new StringBuffer()
                            .append("process automaton: ")
                            .append(automaton.getId())
                            .append(" path: ")
                            .append(newPath)
                            .toString()
                    );
                }
                
                automaton.setPath(newPath.toString());
            }
        }

        return bean;
    }

}
