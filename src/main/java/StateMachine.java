import java.util.Vector;

public class StateMachine {
	int currentIndex;
    public Vector states = new Vector();

	public StateMachine() {
        // The states must exist before setState or findState can look them up by title.
        registerStates();
	}
    
    /**
     * Sets the current state for this StateMachine
     *
     * @param state A state in this state machine to switch to.
     * @return Whether the switch was succesful.
     */
    public final boolean setState(String state) {
        int index = indexOf(state);
        if(index != -1) {
            // Any unknown title throws instead of returning false, so the returned value is always
            // true.
            return switchTo(index);
        }
        else
           throw new RuntimeException("E:/projects/bermuda/src/StateMachine.java("+24+") : StateMachine::setState() : Unable to switch to state "+state+"!");
    }

    /**
     * Switch to state returned by an index.  Called by setState().
     *
     * @param index Index of state to switch to.
     * @return Whether the switch was successful.
     */
    public final boolean switchTo(int index) {
        Screen targetState = (Screen)states.elementAt(index);
        // currentIndex is -1 until the first switch, so nothing is hidden then.
        if(currentIndex != -1) {
            ((Screen)states.elementAt(currentIndex)).hide();
        }
        currentIndex = index;
        targetState.show();
        return true;
    }
    
    /**
     * Returns the state for a given title
     *
     * @param state Title of state to find.
     * @return Matched state, null if a match was not found.
     */
    public final Screen findState(String state) {
        // Try to find and return state with a matching title, otherwise, return null
        int index = indexOf(state);
        if(index != -1)
            return (Screen)states.elementAt(index);
        return null;
    }

	
    /**
     * Registers the states in this state machine.
     */
    private void registerStates() {
        HighScoreCanvas scoreScreen = new HighScoreCanvas();
        states.addElement(scoreScreen);
    	
        NameForm nameform = new NameForm();
    	states.addElement(nameform);
    	
    	Level level = new Level();
    	states.addElement(level);
    	
        // -1 marks that no state has been shown yet.
        currentIndex = -1;
    }

    /**
     * Returns the index of a state object in the states collection for the given title.
     *
     * @param state Title of state to find.
     * @return Index of matched state, -1 if a match was not found.
     */
    private int indexOf(String state) {
        // The first state with a matching title wins, so titles should be unique. getTitle must
        // not return null.
        for(int i = 0; i < states.size(); i++)
            if(((Screen)states.elementAt(i)).getTitle().equals(state))
                return i;
        return -1;
    }
}
