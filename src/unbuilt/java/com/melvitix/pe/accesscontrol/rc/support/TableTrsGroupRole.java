/*
 * Fills a transaction role group from a database query once its bean properties are set.
 * afterPropertiesSet runs the configured iBATIS statement with the parameter map, reads the "Name"
 * column of each result row, and stores one TransactionRole per row through setRoles. The SQL map
 * client must therefore be injected through setSqlMap, and statement and parameters set, before
 * the bean container calls afterPropertiesSet.
 */
package com.melvitix.pe.accesscontrol.rc.support;

import com.melvitix.pe.config.support.SqlMapAware;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.orm.ibatis.SqlMapClientOperations;

/**
 * 
 * 通过执行一个查询来获得角色组中的交易角色
 */
public class TableTrsGroupRole extends TransactionGroupRole implements InitializingBean, SqlMapAware {

    private SqlMapClientOperations sqlMapClient;

    private String statement;

    private Map parameters;

    public static final String NAME = "Name";

    /**
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws Exception {
        List trsNames = sqlMapClient.queryForList(statement, parameters);
        List roles = new ArrayList(trsNames.size());
        for (Iterator it = trsNames.iterator(); it.hasNext();) {
            // Each row is expected to be a Map keyed by column name; a row without a Name entry
            // passes null to setName.
            Map roleNameMap = (Map) it.next();
            String roleName = (String) roleNameMap.get(NAME);
            TransactionRole role = new TransactionRole();
            role.setName(roleName);
            roles.add(role);
        }
        setRoles(roles);
    }

    /**
     * @see com.melvitix.pe.config.support.SqlMapAware#setSqlMap(org.springframework.orm.ibatis.SqlMapClientOperations)
     */
    public void setSqlMap(SqlMapClientOperations sqlMap) {
        this.sqlMapClient = sqlMap;
    }

    /**
     * @return Returns the parameters.
     */
    public Map getParameters() {
        return parameters;
    }

    /**
     * @return Returns the statement.
     */
    public String getStatement() {
        return statement;
    }

    /**
     * @param parameters The parameters to set.
     */
    public void setParameters(Map parameters) {
        this.parameters = parameters;
    }

    /**
     * @param statement The statement to set.
     */
    public void setStatement(String statement) {
        this.statement = statement;
    }

}
