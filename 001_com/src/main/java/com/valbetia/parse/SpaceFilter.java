/*
 * Drops spaces, newlines and tabs, forwarding every other character to the next handler.
 */
package com.valbetia.parse;

public class SpaceFilter extends CharFilter
{
	
	
	public
	SpaceFilter(CharHandler h)
	{
		super(h);
	}
	
	
	public void 
	handleChar(char c)
	{
		if (c==' ' || c=='\n' || c=='\t')
			return;
		next.handleChar(c);
	}
}
