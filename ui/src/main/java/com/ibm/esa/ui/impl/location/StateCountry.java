/*
 * Holds a country id and an ordered list of its states, each of them built with that id. It writes
 * the id and every state out as a JSON-like string.
 */
package com.ibm.esa.ui.impl.location;

import com.ibm.esa.ui.location.ICountryState;

import java.util.ArrayList;

public class StateCountry implements ICountryState {

	private String id;
	private ArrayList<State> stateList = null;

	public StateCountry(String id) 
	{
		this.id = id;
		stateList = new ArrayList<State>();
	}


	public void addState(String name, String abbreviation)
	{
		stateList.add(new State(name,abbreviation,id));
	}

	/**
	 * Returns the field itself, so callers' changes show up in later toJSON output.
	 */
	public ArrayList<State> getStates() {
		return stateList;
	}

	@Override
	public String toJSON() {
		String jsonID = "id:\""+id+"\""; //$NON-NLS-1$ //$NON-NLS-2$
		String jsonStates = "states:["; //$NON-NLS-1$
		for (State s : stateList) {
			// Each state is followed by a comma, so two states give states:[a,b,], and no states
			// give states:[].
			jsonStates += s.toJSON() + ","; //$NON-NLS-1$
		}
		jsonStates = jsonStates + "]"; //$NON-NLS-1$
		return "{"+jsonID+","+jsonStates+"}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public String getType() {
		return "StateCountry"; //$NON-NLS-1$
	}

	/**
	 * A state country is its own parent.
	 */
	@Override
	public String getParent() {
		return id;
	}

}
