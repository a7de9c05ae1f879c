package com.melvitix.pe.action.support;

import com.melvitix.pe.action.TwoPhase;

/**
 * Service-backed action run as prepare, then submit.
 */
public abstract class AbstractServiceTwoPhaseAction extends
		AbstractServiceAction implements TwoPhase {

}
