package com.melvitix.pe.action.support;

import com.melvitix.pe.action.TwoPhase;

/**
 * JDBC-backed action run as prepare, then submit.
 */
public abstract class AbstractJdbcTwoPhaseAction extends AbstractJdbcAction
		implements TwoPhase {

}
