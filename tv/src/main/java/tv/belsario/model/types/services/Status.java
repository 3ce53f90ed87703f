/*
 * Lists a service's states, each with a three-character label for aligned table rows.
 */
package tv.belsario.model.types.services;

public enum Status {
	ON("ON "), OFF("OFF"), INVALID("INV"), VERIFYING("???");
	
	public final String mPrintString;
	
	private Status(String printString)
	{
		mPrintString = printString;
	}
	
	public String getString()
	{
		return mPrintString;
	}
}
