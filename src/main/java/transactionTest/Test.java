/*
 * Runs two iBATIS inserts as one Spring-managed transaction, with both templates injected through
 * the setters before start is called. main is separate: it only checks that an Oracle JDBC
 * connection can be opened.
 */
package transactionTest;

import java.sql.DriverManager;
import java.sql.SQLException;

import org.springframework.orm.ibatis.SqlMapClientTemplate;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class Test {
	SqlMapClientTemplate sqlMapTemplate;

	TransactionTemplate transactionTemplate;

	public void setSqlMapExecutor(SqlMapClientTemplate sqlMapTemplate) {
		this.sqlMapTemplate = sqlMapTemplate;
	}

	public void setTransaction(TransactionTemplate transactionTemplate) {
		this.transactionTemplate = transactionTemplate;
	}

	public void start(){
		// Both inserts share this callback's transaction, so a runtime exception from the second
		// insert also rolls back the first.
		transactionTemplate.execute(new TransactionCallback(){
			public Object doInTransaction(TransactionStatus status) {
				sqlMapTemplate.insert("test1", "e");
				sqlMapTemplate.insert("test2", "e");
				return null;
			}
			
		});
	}
	
	
	public static void main(String args[]){
		try {
			// Loading the driver class lets DriverManager find it.
			Class.forName("oracle.jdbc.driver.OracleDriver");
		// The connection is closed at once, so "ok" is printed only if connecting succeeded.
		DriverManager.getConnection("jdbc:oracle:thin:@203.0.113.10:1521:custdb", "DB_USER", "DB_PASSWORD").close();
		System.err.println("ok");
		}catch (SQLException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
}
