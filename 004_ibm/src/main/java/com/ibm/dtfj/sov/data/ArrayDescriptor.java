/*
 * Structure member describing an array. It adds the first index, last index and dimension count to
 * the DescriptorMember fields, kept and returned as given by plain setters and getters.
 */
package com.ibm.dtfj.sov.data;

/** Elements of a structure definition *******************************************************<p>
 *************************************************************************************************/
public class ArrayDescriptor extends DescriptorMember {

	private int IndexFirst;
	private int IndexLast;
	private int Dimensions;

	public int getIndexFirst() { return IndexFirst; }
	public void setIndexFirst(int ix) { IndexFirst = ix; }
	public int getIndexLast() { return IndexLast; }
	public void setIndexLast(int ix) { IndexLast = ix; }
	public int getDimensions() { return Dimensions; }
	public void setDimensions(int d) { Dimensions = d; }
	
}
