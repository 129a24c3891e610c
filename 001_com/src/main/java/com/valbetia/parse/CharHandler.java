/*
 * One link in a chain of character handlers joined through next().
 */
package com.valbetia.parse;

public interface CharHandler
{
	public void 		handleChar(char c);
	public void			handleEOF();
	public CharHandler		next();
}
