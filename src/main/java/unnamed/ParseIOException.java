package unnamed;

import java.io.IOException;

/**
 * An <code>IOException</code> for parse errors that carries the position
 * and wraps an underlying exception
 */
public class ParseIOException extends IOException {

	public Exception cause;

	public ParseIOException(String message, Exception cause, int row, int col) {
		// Fall back to a default message if none is given
		super(new StringBuffer((null==message) ? "ParseException" : message)
			 .append(" @").append(row).append(":").append(col).toString());
		
		this.cause = cause;
	}
	
	public void printStackTrace() {
		super.printStackTrace();
		if( null != cause ) {
			cause.printStackTrace();
		}
	}
}
