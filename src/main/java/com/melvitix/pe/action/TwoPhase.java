package com.melvitix.pe.action;

public interface TwoPhase extends Preparable, Submitable {
}
