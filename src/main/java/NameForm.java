/*
 * Shows a form where the player types a name. When its one "Score" command fires, the form saves
 * the trimmed name in Bermuda.playerName, calls loadScores on the state titled "Score" and
 * switches the state machine to it. StateMachine finds this form by the title "Name" that getTitle
 * returns.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/*
==============================================================================

 E n t e r y o u r n a m e

==============================================================================
*/

public class NameForm extends Form implements Screen, CommandListener {
    TextField nameField = null;
    Command[] commands = {
        new Command( "Score", Command.OK, 1 ) };

    public NameForm()
    {
      super( "Name" );
      initForm();
    }
    
    public final void initForm()
    {
        // The field accepts at most 10 characters of any kind and starts with no text.
        nameField = new TextField( "Dein Name:", null, 10, TextField.ANY );
        addCommand(commands[0]);
        setCommandListener(this);
        append(nameField);
    }
    
    public final void show()
    {
        // Clears the field on every show, so a name typed earlier does not reappear.
        nameField.setChars (null, 0, 0);
        Bermuda.display.setCurrent( this );
    }

    public final void hide()
    {
    }

    public final String getTitle()
    {
        return "Name";
    }
 
    /**
    * Handles command events
    */
   public final void commandAction( Command command, Displayable displayable )
   {
      // Handle the command based on the button pressed
      if( command == commands[0] )
      {
         Bermuda.playerName = nameField.getString( );
         Bermuda.playerName = Bermuda.playerName.trim();
         // Math.min keeps substring in range when the name is shorter than 10 characters.
         Bermuda.playerName = Bermuda.playerName.substring(0,Math.min(Bermuda.playerName.length(),10) );
         // The cast holds because the state registered under "Score" is a HighScoreCanvas, and
         // loadScores runs before setState shows that screen.
         HighScoreCanvas scoreScreen = (HighScoreCanvas)Bermuda.stateMachine.findState( "Score" );
         scoreScreen.loadScores();
         Bermuda.stateMachine.setState( "Score" );
      }
    }
}
