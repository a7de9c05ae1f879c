/*
 * Stand-in for Jolt's bea.jolt.pool.Result (see servlet.ServletSessionPool): the reply fields of
 * a Jolt service call and its application code (0 when the service succeeded).
 */
package bea.jolt.pool;

public class Result extends DataSet {

	private static final long serialVersionUID = 1L;

	private final int applicationCode;

	public Result(int applicationCode) {
		this.applicationCode = applicationCode;
	}

	public int getApplicationCode() {
		return applicationCode;
	}
}
