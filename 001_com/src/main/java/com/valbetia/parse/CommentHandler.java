package com.valbetia.parse;

/**
 * A handler in a CharHandler chain that wants the comments CommentFilter takes out of the text.
 */
public interface CommentHandler
{
	/** The full comment, with its delimiters. */
	public void			handleComment(String comment);
}
