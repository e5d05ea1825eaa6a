/*
 * Checked exception carrying a message for errors that abort the run.
 */
package exception;

public class FatalException extends Exception{

    public FatalException(String msg){
	super(msg);
    }
}
