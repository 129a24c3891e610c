package com.valbetia.parse;

import java.io.Reader;

/* Simple class to read the given reader and send it char by char to the given 
 * parser.
 */
public class ReaderToParser 
{
	Reader reader;
	CharHandler	parser;
	
	public
	ReaderToParser(Reader r, CharHandler h)
	{
		reader = r;
		parser = h;
	}
	
	public void
	parse()
	throws Exception
	{
		int c;
		// The value is compared with -1 before the cast to char, so end of input is never mistaken
		// for a character.
		while ((c=reader.read()) != -1)
			parser.handleChar((char)c);
		// Sent once after the last character. It is not sent if read() throws.
		parser.handleEOF();
	}
}
