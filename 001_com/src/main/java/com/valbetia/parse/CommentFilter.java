/*
 * Separates slash-star comments from a character stream: text outside comments goes to the next
 * handler, while each comment, delimiters included, is buffered and handed to the first
 * CommentHandler found by walking next() links. Three flags track a pending slash, a pending star
 * inside a comment, and being inside one.
 */
package com.valbetia.parse;

/* A CharFilter that collects C-style comments and hands them to the next CommentHandler */
public class CommentFilter extends CharFilter
{
	boolean 		foundSlash;
	boolean			foundStar;
	boolean			foundComment;
	int				indent;
	StringBuffer	buf;
	
	class
	CommentEvent
	{
		String		s;
		CommentEvent(String s) { this.s = s; }
		void
		fire(CharHandler h)
		{
			System.out.println("*** fire! ***");
			((CommentHandler)h).handleComment(s);
		}
	};
	
	public
	CommentFilter(CharFilter next)
	{
		super(next);
	}
	
	public void 		handleChar(char c)
	{
		if (c == '/')
		{
			if (foundStar)
			{
				buf.append("*/");
				// Find next comment listener
				CharHandler h = next;
				while (h!=null)
				{
					if (h instanceof CommentHandler)
					{
						((CommentHandler)h).handleComment(buf.toString());
						break;
					}
					h=h.next();
				}
				
				foundStar=false;
				foundComment=false;
				return;
			}
			// A second slash outside a comment releases the first; e.g. "//" sends one slash and
			// keeps one pending.
			if (foundSlash && !foundComment)
				next.handleChar('/');
			foundSlash = true;
			return;
		}		   
		if (c == '*')
		{
			if (foundSlash)
			{
				buf = new StringBuffer("/*");
				foundSlash = false;
				foundComment = true;
			}
			else if (foundComment)
			{
				if (foundStar)
					buf.append('*');
				foundStar = true;
			}
			else
				next.handleChar(c);
			return;
		}
		if (foundSlash && !foundComment)
			next.handleChar('/');
		if (foundStar)
			buf.append('*');
		foundSlash=false;
		foundStar=false;
		if (foundComment)
			buf.append(c);
		else
			next.handleChar(c);
	}
}
