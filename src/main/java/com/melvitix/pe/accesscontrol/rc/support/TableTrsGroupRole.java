/*
 * Fills this transaction role group once, after the container has set its properties. It runs the
 * configured iBATIS statement with the parameter map and turns each result row's Name column into
 * a TransactionRole. The SQL map client, statement and parameters must all be set before
 * afterPropertiesSet runs, and the collected list replaces the group's roles through setRoles.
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
 * A role group that initializes by reading fact table. Each row
 * supplies a role name in its "Name" column.
 */
public class TableTrsGroupRole extends TransactionGroupRole implements InitializingBean,SqlMapAware {
	
	private SqlMapClientOperations sqlMap;
	
    private String statement;
    private Map parameters;
    public static final String NAME = "Name";
    
    public void afterPropertiesSet() throws Exception {
		List list = sqlMap.queryForList(statement,parameters);
		List roles = new ArrayList(list.size());
		for (Iterator it = list.iterator(); it.hasNext();) {
			Map map = (Map)it.next();
			// A row without a Name column yields a role whose name is null, and a value that is
			// not a String fails the cast.
			String roleName = (String)map.get(NAME);
            
            TransactionRole trsRole = new TransactionRole();
            trsRole.setName(roleName);
			roles.add(trsRole);
		}

		setRoles(roles);
	}


    public void setSqlMap(SqlMapClientOperations sqlMap) {
		this.sqlMap = sqlMap;
	}

    public Map getParameters() {
        return parameters;
    }

    public String getStatement() {
        return statement;
    }

    public void setParameters(Map params) {
        parameters = params;
    }

    public void setStatement(String statement) {
        this.statement = statement;
    }
}
