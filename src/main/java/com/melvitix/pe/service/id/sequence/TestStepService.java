/*
 * Manual console check of StepSequenceFactory against an H2 server: it wires a data source into a
 * SequenceTable, configures the factory, prints five generated ids, waits for a key press so the
 * system clock can be moved, then prints six more from the same factory.
 */
package com.melvitix.pe.service.id.sequence;

import com.melvitix.pe.common.jdbc.DBCPBasicDataSource;

public class TestStepService {

	public static void main(String[] args) {
		DBCPBasicDataSource ds = new DBCPBasicDataSource();
		ds.setDriverClassName("org.h2.Driver");
		ds.setUrl("jdbc:h2:tcp://localhost/~/test");
		ds.setUsername("sa");
		ds.setPassword("");
		
		SequenceTable table = new SequenceTable();
		table.setDataSource(ds);
		table.init();
		
		StepSequenceFactory fac = new StepSequenceFactory();
		fac.setTable(table);
		fac.setType("A");
		fac.setStep(10);
		fac.setDateCutoff(true);
		fac.setFormat("{yyyyMMdd}{########}");
		
		test(fac);
		test(fac);
		test(fac);
		
		
		test(fac);
		test(fac);
		
		System.out.println("forwarding modify system time, press <Any> to continue.");
		
		//for test, move the system time forward before continuing
		
		try{System.in.read();}catch(Exception e){}

		test(fac);
		test(fac);
		test(fac);
		test(fac);
		test(fac);
		test(fac);
	}
	
	/**
	 * Generates one id from the shared factory and prints it using the object's string form.
	 */
	static void test(StepSequenceFactory fac){
		Object id = fac.generate();
		System.out.println(id);
	}
}
