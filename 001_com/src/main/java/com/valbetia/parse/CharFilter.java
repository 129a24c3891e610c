/*
 * Passes each character and end-of-input unchanged to the next handler; subclasses override
 * handleChar to filter.
 */
package com.valbetia.parse;

public class CharFilter implements CharHandler
{
	CharHandler	next;
	
	CharFilter(CharFilter f) { next = f; }
	CharFilter(CharHandler h) { next = h; }
	public void 		handleChar(char c) 
	{ 
		next.handleChar(c);
	}
	public void			handleEOF() 
	{ 
		next.handleEOF();	
	}
	public CharHandler		next()
	{
		return next;
	}
}
