package com.melvitix.pe.action;

/**
 * Implements Preparable and Submitable directly, not TwoPhase, so instanceof TwoPhase is false.
 */
public abstract class AbstractTwoPhaseAction implements Action, Preparable, Submitable {
}
