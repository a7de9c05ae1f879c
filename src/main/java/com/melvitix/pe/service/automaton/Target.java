/*
 * Pairs a start State with a target path so EventQueue resolves the path from that state instead
 * of from the root; toString reads the start point's automaton id.
 */
package com.melvitix.pe.service.automaton;

public class Target {
    private State  startPoint;
    private String target;

    public Target(State startPoint, String target) {
        super();
        this.startPoint = startPoint;
        this.target = target;
    }

    public String toString() {
        return new StringBuffer("Target: ").append("start point: ").append(this.startPoint.getAutomatonId()).append(" target: ").append(this.target).toString();
    }

    public State getStartPoint() {
        return startPoint;
    }

    public String getTarget() {
        return target;
    }
}
