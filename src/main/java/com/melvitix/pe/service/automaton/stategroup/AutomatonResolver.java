/*
 * Returns the Automaton chosen for a given data object; the choice is left to implementations.
 */
package com.melvitix.pe.service.automaton.stategroup;

import com.melvitix.pe.service.automaton.Automaton;

public interface AutomatonResolver {
    Automaton resolve(Object data);
}
