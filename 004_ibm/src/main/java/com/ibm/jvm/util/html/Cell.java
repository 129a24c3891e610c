package com.ibm.jvm.util.html;

/** This class represents an atomic element inside a table.
 * Cell is either a header or data cell based on whether it is added to
 * a header or data row, respectively.
 */
public class Cell extends Element
{

    Element contents;

    /**
     * Set by Row at render time when the row is a header row; chooses th over td.
     */
    boolean isHeader;

    Column column;

    //----------------------------------------------------------------------
    /** preferred width */
    int width = -1;

    /**
     * usePercent only matters when width is set; a width of -1 writes no width attribute at all.
     */
    boolean usePercent;

    String bgcolor;

    //----------------------------------------------------------------------
    public Cell(Element contents)
    {
        this.contents = contents;
    }

    //----------------------------------------------------------------------
    /**
     * @param contents the Element to put into this Cell
     * @param w width in pixels
     * @param bgcolor html style color e.g. "#FF0000" for red
     */
    public Cell(Element contents, int w, String bgcolor)
    {
        this.contents = contents;
        this.width = w;
        this.bgcolor = bgcolor;
    }

    //----------------------------------------------------------------------
    /**
     * @param contents the Element to put into this Cell
     * @param w width in pixels
     * @param usePercent true for percentage values
     * @param bgcolor html style color e.g. "#FF0000" for red
     */
    public Cell(Element contents, int w, boolean usePercent, String bgcolor)
    {
        this(contents, w, bgcolor);
        this.usePercent = usePercent;
    }

    //----------------------------------------------------------------------
    public Cell(String str)
    {
        this.contents = new Text(str);
    }

    //----------------------------------------------------------------------
    public Cell(String str, String bgcolor)
    {
        this(str);
        this.bgcolor = bgcolor;
    }

    //---------------------------------------------------------------------
    public void setHeader(boolean b)
    {
        this.isHeader = b;
    }

    //----------------------------------------------------------------------
    public void setColumn(Column column)
    {
        this.column = column;
    }

    //----------------------------------------------------------------------
    public Column column()
    {
        return column;
    }

    //----------------------------------------------------------------------
    public String toString()
    {
        return contents.toString();
    }

    //----------------------------------------------------------------------
    protected String toHtmlString()
    {
        char h = (isHeader ? 'h' : 'd');
        String s = "<t" + h;

        if (width != -1)
        {
            s += " width=\"" + width;
            if (usePercent)
            {
                s += "%";
            }
            s += "\"";
        }
        if (bgcolor != null)
        {
            s += " bgcolor=\"" + bgcolor + "\"";
        }
        s += ">";
        // The opening tag is beautified on its own and the whole cell again below, so a set
        // comment appears after both the opening and closing tag.
        s = beautify(s);

        String c = contents.toHtmlString();

        if (c.length() == 0)
        {
            // A non-breaking space stands in for empty contents so the cell still renders in HTML.
            c = "&nbsp;";
        }
        return beautify(s + c + "</t" + h + ">");
    }

    //----------------------------------------------------------------------
    protected String toTextString()
    {
        return contents.toTextString();
    }

    //----------------------------------------------------------------------
    public int width()
    {
        // Measured in characters of the plain-text form, not the pixel width field; Column and Row
        // use it to pad text tables.
        return toTextString().length();
    }
}

//end of class Cell
