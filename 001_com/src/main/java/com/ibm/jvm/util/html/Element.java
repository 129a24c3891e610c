/*
 * Base for renderable items. It records the owning document and an optional comment, and
 * subclasses must override both renderers because these defaults throw an Error.
 */
package com.ibm.jvm.util.html;

public class Element extends Base {
	protected String comment;
	protected Document document;
	public void setDocument(Document document) {
		this.document = document;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	/**
	 * Adds the comment as an HTML comment when one is set, then always adds a line separator.
	 */
	protected String beautify(String string) {
		if (comment != null) {
			string += " <!-- "+comment+" -->";
		}
		string += Document.lineSeparator;
		return string;
	}
	protected String toHtmlString() {
		assert_(false);
		return null;
	}
	protected String toTextString() {
		assert_(false);
		return null;
	}
}
