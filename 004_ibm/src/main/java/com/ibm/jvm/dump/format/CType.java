package com.ibm.jvm.dump.format;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A class used to represent a symbol generated from a stabs file.
 * This parses a string read from the .types file.
 */
public class CType
{
	/** Enum for this being a primitive type */
	public final static int TYPE_PRIMITIVE  = 1;
	/** Enum for this being a struct */
	public final static int TYPE_STRUCT     = 2;
	/** Enum for this being a union */
	public final static int TYPE_UNION      = 3;
	/** Enum for this being an enum */
	public final static int TYPE_ENUM       = 4;
	/** Enum for this being a pointer */
	public final static int TYPE_POINTER    = 5;
	/** Enum for this being an array */
	public final static int TYPE_ARRAY      = 6;
	/** Enum for this being a function */
	public final static int TYPE_FUNCTION   = 7;
	/** Enumeration for whether this is a typedef alias for another type */
	public final static int TYPE_ALIAS      = 8;
	/** Enumeration for this being a forward reference to a struct */
	public final static int TYPE_STRUCTTAG  = 9;
	
	/** An int representing the type number of this type */
	int typeNum;
	/** An int representing the number of bytes used to store this type */
	int size;
	/** An int containing one of the TYPE_* values to indicate what this type is */
	public int baseType;
	/** A String containing the name of the type (may be null for some types) */
	public String name;
	/** A String containing the stab string representing this type */
	public String description;
	
	/** Used if we are an alias - contains the CType that we are an alias of */
	CType aliasType;
	/** Number of fields contained in the type (if struct or union) */
	int numFields;
	/** Field info for the type (if struct or union) */
	FieldInfo fields[];
	/** If pointers or functions - this contains the type that is concerned.
     * Pointers may have multiple levels of indirection (e.g. **)
     */
	public CType derefType;
	/** If arrays - this contains the bounds and element type of the array */
	ArrayInfo arrayInfo;

	/** The list of all types created so far */
	static LinkedList declaredTypes = new LinkedList();
	/** A hashmap for speeding up type lookups */
	static HashMap typeMap = new HashMap();
	/** An array of EnumValues (variables assigned from enums) */
	static EnumValues enumValues[];

	/**
     * Parse the type number found at the given offset in a stabs string.
	 * @param t The string to be parsed.
	 * @param offSet The offset in the string at which the type number can be found.
	 * @return The existing CType with that number, or a newly created one.
	 */
	private CType parseTypeNum(String t, int offSet)
	{
		// Everything from offSet to the end must be the number alone, because parseInt throws on
		// any trailing text.
		String tnum = t.substring(offSet);
		int typeNum = Integer.parseInt(tnum);
		CType type;
		// Reusing the existing entry keeps one CType per type number, so objects already linked to
		// it see its later definition.
		if((type = find(typeNum)) != null)
		{
			return type;
		}
		return create(typeNum);
	}

    /**
     * Parse a field from the stabs string. e.g.
     * name:typeNum,offset,size;
     * In a struct, this is used to get the field name and offset in the struct.
     * Updates <code>numFields</code> and <code>fields</code> fields of the struct.
     * <code>fields</code> must be expanded before filling the new field.
     * @param t String being parsed.
	 * @param offSet The offset in the string.
     * @return the offset after the field has been parsed.
     */
	private int parseField(String t, int offSet)
	{
		int start=offSet;
		int end=start;

		FieldInfo field = new FieldInfo();

		// With no ':' left, returning the string length ends the field loop in parseStruct.
		end = t.indexOf(':', start);
		if(end < 0)
		{
			return t.length();
		}
		field.name = t.substring(start, end);
		// Each ++end steps over the separator just found, so start points at the next value.
		start=++end;
		end = t.indexOf(',', start);
		int typeNum = Integer.parseInt(t.substring(start, end));
		// A field type not yet defined gets an empty placeholder, which is filled in when its own
		// definition is read.
		if((field.type=find(typeNum)) == null)
		{
			field.type = create(typeNum);
		}
		start=++end;
		end = t.indexOf(',', start);
		// Offset and size are in bits; "a:12,64,32;" gives a field of type 12 at bit 64 that is 32
		// bits wide, i.e. byte 8 and 4 bytes.
		field.offset = Integer.parseInt(t.substring(start, end));
		start=++end;
		end = t.indexOf(';', start);
		field.size = Integer.parseInt(t.substring(start, end));

		// The array grows by one for every field, copying the earlier entries, so fields always
		// holds exactly numFields entries.
		numFields++;
		FieldInfo oldfields[] = fields;
		fields = new FieldInfo[numFields];
		if(oldfields != null)
			System.arraycopy(oldfields, 0, fields, 0, numFields-1);

		fields[numFields-1] = field;

		return ++end;  /* Skip past ';' */
	}


	/**
     * Parse a stabs representation of a struct - this is a list of fields representing the
	 * members of the struct.
     * This grabs the size, then calls <code>parseField</code> for each field.
	 * @param t String containing the rest of the stabs string.
     * @param offSet The offset in the string.
     */
	private void parseStruct(String t, int offSet)
	{
		// offSet points at the 's' or 'u', so the size digits start one character further on.
		int start=offSet+1;

		// Only the whole string "s0" counts as opaque; it has no fields and keeps its name, or
		// becomes void if it has none.
		if(t.equals("s0"))  /* Opaque type */
		{
			if(name==null) name="void";
			return;
		}
		// Skips the size digits; "s16a:1,0,32;" leaves start at the 'a' with a size of 16.
		while(start < t.length() && t.charAt(start) >= '0' && t.charAt(start) <= '9')
		{
			start++;
		}

		// A size already supplied by the types file record takes precedence over the size in the
		// stab.
		if(size == 0)
		{
			size = Integer.parseInt(t.substring(offSet+1, start));
		}

        // Restarting the count makes a reparse rebuild the field list rather than append to it.
        numFields = 0;
        while (start < t.length())
        {
	        start = parseField(t, start);
        }
	}

	
    /**
     * Parse a stabs representation of an array - this is the type that makes
	 * up the array and the lower and upper bounds.
     * @param t String containing only array description.
	 * @param offSet The offset in the string.
     */
	private void parseArray(String t, int offSet)
	{
		arrayInfo = new ArrayInfo();

		// The bounds begin after the first ';' in the whole string; "ar1;0;9;5" gives bounds 0 to
		// 9 and element type 5.
		int start = t.indexOf(';')+1;
		int end = start;

		// Only a single dimension is recorded.
		arrayInfo.dimensions = 1;
		arrayInfo.start = new int[1];
		arrayInfo.end = new int[1];

		end = t.indexOf(';', start);
		arrayInfo.start[0] = Integer.parseInt(t.substring(start, end));
		start = ++end;
		end = t.indexOf(';', start);
		arrayInfo.end[0] = Integer.parseInt(t.substring(start, end));
		start = ++end;
		for(end=start; end < t.length(); end++)
		{
			if(t.charAt(end)==';') break;
		}
		// The element type runs to the next ';' or the end of the string, and is created empty if
		// it is not yet known.
		arrayInfo.type = create(Integer.parseInt(t.substring(start, end)));
	}


	/**
     * Parse a stabs representation of and enum - this is a list of the enum values
     * (the names and values for the constants in the enum)
     * @param t String containing stabs descriptor for enum.
	 * @param offSet The offset in the string.
     */
	private void parseEnum(String t, int offSet)
	{
		String name;
		int val;
		// Constants from every enum are appended to one static array shared by all types, so
		// getConstant searches all enums together.
		int numEnums = enumValues!=null?enumValues.length:0;

		/* Skip the 'e' */
		offSet++;

		// If the next char is a '-' then bump along one more
		if(t.charAt(offSet)=='-') offSet++;

		// Now move past any numbers. This should give us a start point for the name 
		for(; t.charAt(offSet) >= '0' && t.charAt(offSet) <= '9'; offSet++)
		;

		// start is now at the first constant name; "eA:0,B:1,;" yields A=0 and B=1.
		int start = offSet;
		int end=start;

		while(end < t.length())  /* Should always end with ';' */
		{
			end = t.indexOf(':', start);
			// An empty name or no further ':' ends the list, which is how the closing ';' stops
			// it.
			if(end<0 || end==start) break;
			name = t.substring(start, end);
			start = ++end;
			end = t.indexOf(',', start);
			// 2147483648 does not fit in an int, so it is read as -2147483648
			String enumVal = t.substring(start, end);
			if (enumVal.equals("2147483648")) enumVal = "-2147483648";
			val = Integer.parseInt(enumVal);
			start = ++end;

			// The array grows by one per constant, copying the earlier ones.
			numEnums++;
			EnumValues[] newEnums = new EnumValues[numEnums];
			if(enumValues != null)
			{
				System.arraycopy(enumValues, 0, newEnums, 0, numEnums-1);				
			}
			enumValues = newEnums;
			enumValues[numEnums-1] = new EnumValues();
			enumValues[numEnums-1].name = name;
			enumValues[numEnums-1].value = val;
		}
	}
	
	
	/**
	 * Main method for parsing a stabs definition into a CType.
	 * This will determine the basic type represented by the stabs definition,
	 * and fill in this CType accordingly.
	 * @param description The stabs description of the type
	 */
	private void parseStab(String description)
	{
		int index = 0;

		// Ignore null strings
		if(description==null || description.length() == 0)
		{
			return;
		}

		// Strip off useless characters from the start of the description.
		if(description.charAt(index) == 'V' || description.charAt(index) == 'k')
		{
			// Only one leading 'V' or 'k' is removed, so that the switch sees the type character.
			index++;
		}

		switch(description.charAt(index))
		{
            case '-':                 // Primitive type
				String tnum = description.substring(index);
	            // The negative number itself, not TYPE_PRIMITIVE, is stored as the baseType of a
	            // primitive.
	            baseType = Integer.parseInt(tnum);
	            break;

            case 's':                 // struct
				baseType = CType.TYPE_STRUCT;
	            parseStruct(description, index);
	            break;

            case 'u':                 // union
				baseType = CType.TYPE_UNION;
	            parseStruct(description, index);
	            break;

            case 'e':                 // enum
				baseType = CType.TYPE_ENUM;
	            parseEnum(description, index);
	            break;

            case 'a':                 // array
				baseType = CType.TYPE_ARRAY;
	            parseArray(description, index);
	            break;

            case '*':                 // pointer
	            // Type (index +1) is the type that we are a pointer to

				baseType = CType.TYPE_POINTER;
				// Several levels of indirection form a chain of derefType links, which toString
				// counts.
				derefType = parseTypeNum(description, index+1);
	            break;

            case 'f':                 // function pointer
                // Type (index+1) is the return value of the function
				baseType = CType.TYPE_FUNCTION;
	            derefType = parseTypeNum(description, index+1);
	            break;

            case 'r':                 // range
	            // baseType keeps the value passed to create.
	            break;

            default:                  // type alias
				// Any other text must be a plain type number, and this type becomes an alias of
				// it.
				baseType = CType.TYPE_ALIAS;
				aliasType = parseTypeNum(description, index);
	            break;
		}
	}


	/**
     * Return the CType for the specified type number, creating an empty one if none exists yet.
     * @param typeNum The number of the type that is to be returned.
     * @return The CType representing the type.
     */
	static CType create(int typeNum)
	{
		CType t;
		// Adds only an empty CType with the number; its name, size and fields stay unset until the
		// full create fills them.
		if((t=find(typeNum)) == null)
		{
			t = new CType();
			t.typeNum = typeNum;
			declaredTypes.add(t);
		}
		return t;
	}


	/**
     * Create a CType with the specified characteristics. This creates a CType
     * from the symbol data that is present in the types file.
     * @param typeNum The type number of the symbol
     * @param baseType the baseType (if it is known) or -1
     * @param size size of the symbol
     * @param name name of the symbol
     * @param description stabs description of the symbol (if a struct, then the field list (details) will be populated by this parsing)
     * @return The created symbol
     */
	public static CType create(int typeNum, int baseType, int size, String name, String description)
	{
		CType t;
		// A placeholder left by an earlier forward reference is reused, so fields and aliases that
		// point at it pick up this definition.
		if((t=find(typeNum)) == null)
		{
			t = new CType();
			declaredTypes.add(t);
		}
		t.typeNum = typeNum;
		// baseType is set before parsing, and parseStab may replace it, e.g. with TYPE_STRUCT or a
		// primitive number.
		t.baseType = baseType;
		t.size = size;
		t.name = name;
		t.description = description;
		if(description != null && description.length() > 0)
		{
			t.parseStab(description);
		}

		return t;
	}


	/**
     * Finds a CType given the name of the type.
     * @param name The name of the type that is to be found
     * @return the CType that has the specified name if found, or null otherwise
     */
	public static CType find(String name)
	{
		CType t;

		// If the name is not cached yet, fill the map from the declared types.
		if ((t=(CType)typeMap.get(name)) == null)
		{
			// A miss rebuilds the map from every declared type; where names repeat, the last type
			// in the list wins.
			for(Iterator iter = declaredTypes.iterator(); iter.hasNext(); )
			{
				t = (CType)iter.next();
				if(t.name != null)
				{
					typeMap.put(t.name, t);
				}
			}
			// Look for the type that we want
			t = (CType)typeMap.get(name);
		}

		return t;
	}


	/**
     * Finds a CType given the type number of the type.
     * @param typeNum The number of the type that is to be found
     * @return the CType that has the specified number if found, or null otherwise
     */
	public static CType find(int typeNum)
	{
		// A linear search in which the first type with the number wins.
		for(Iterator iter = declaredTypes.iterator(); iter.hasNext();)
		{
			CType t = (CType)iter.next();
			if(t.typeNum == typeNum)
			{
				return t;
			}
		}
		return null;
	}


	/**
     * Get the byte offset of a particular field within a type
     * @param type - Name of the type containing the field.
     * @param field - Name of the field
     * @param defaultOffset - return in the event that the type/field
     *                        is not found.
     * @return The offset of that field within the specified type
     */
	public static int offsetof(String type, String field, int defaultOffset)
	{
		int offset = defaultOffset;
		boolean typeFound = false;
		CType t;
		Iterator iter = declaredTypes.iterator();
		while (iter.hasNext())
		{
			t = (CType)iter.next();
			// This also matches when both names are null.
			if ((t.name != null && t.name.equals(type)) || t.name == type)
			{
				typeFound = true;
				// Several types may share a name; the first one that has the field decides.
				offset = t.getFieldOffset(field);
				if (offset != -1)
				{
					return offset;
				}
			}
		}
		// A default of -1 turns a miss into an Error, which tells a missing type apart from a
		// missing field.
		if (defaultOffset == -1)
		{
			if (typeFound)
			{
				throw new Error("No such field "+field+" in type "+type);
			}
			else
			{
				throw new Error("No such type "+type);
			}
		}
		return defaultOffset;
	}


	/**
     * Return the (non-alias) type for this type. If this type is already a non-alias
     * type, then this will just return this type. If this is an alias, then this will find
     * the type that this is an alias of.
     * @return the underlying type, or null if an error is encountered.
     */
	public CType getType()
	{
		CType t = this;
		CType previous = null;

		/* Ignore aliases */
		while(t.baseType == TYPE_ALIAS)
		{
			// Stops with null when an alias refers to itself.
			if(t == previous)
			{
				return null;
			}
			previous = t;
			t = t.aliasType;
		}
		return t;
	}


	/**
     * Return the typedef name of the type.
     * @return the name of the type (may return null for some types)
     */
	public String getName()
	{
		return name;
	}


	/**
     * Return the size (in bytes) of this type
     */
	public int getSize()
	{
		// An alias reports the size of the type it resolves to.
		if (getType() != this)
		{
			return getType().size;
		}
		return size;
	}


	/**
     * Returns the total number of fields that this type contains. This can
     * be used for types that are structs or unions.
     * @return the number of fields contained in this type
     */
	public int getNumFields()
	{
		// If alias resolution gives null or fails, the result is 0 fields.
		try
		{
			if (getType() != this)
			{
				return getType().numFields;
			}
		}
		catch (Exception e)
		{
			return 0;
		}
		return numFields;
	}


	/**
     * Return the type of the specified field. The field number starts from 0.
     * @param index The index of the field for which we are after the type.
     * @return A CType representing the field's type.
     */
	public CType getFieldType(int index)
	{
		if (getType() != this)
		{
			return getType().getFieldType(index);
		}
		if(index < numFields && index >= 0 )
		{
			// The field's own type is also resolved through aliases.
			return fields[index].type.getType();
		}
		return null;
	}


	/**
     * Return the offset (in bytes) of the specified field. The field number
     * starts from 0.
     * @param index The index of the field for which we are after the offset.
     * @return The offset in bytes of the field.
     */
	public int getFieldOffset(int index)
	{
		if (getType() != this)
		{
			return getType().getFieldOffset(index);
		}
		if(index < numFields && index >= 0)
		{
			// Integer division truncates, so bit offset 64 gives byte 8 and bit offset 70 also
			// gives byte 8.
			return fields[index].offset/8;  // Field offsets are in bits
		}
		return -1;
	}


	/**
     * Return the size (in bytes) of the specified field. The field number
	 * starts from 0.
     * @param index The index of the field for which we are after the size.
     * @return The size in bytes of the field.
	 */
	public int getFieldSize(int index)
	{
		if (getType() != this)
		{
			return getType().getFieldSize(index);
		}
		if(index < numFields && index >= 0)
		{
			// A 12-bit field reports a size of 1 byte.
			return fields[index].size/8; // Field size is in bits
		}
		return -1;
	}


	/**
     * Return the name of the specified field. The field number starts from 0.
	 * @param index The index of the field for which we are after the name.
	 * @return The name of the field
     */
	public String getFieldName(int index)
	{
		if (getType() != this)
		{
			return getType().getFieldName(index);
		}
		if(index < numFields && index >= 0)
		{
			return fields[index].name;
		}
		return null;
	}


	/**
	 * Return the type of the named field.
	 * @param name The name of the field for which we are after the type.
	 * @return A CType representing the field's type, or null if not found.
	 */
	public CType getFieldType(String name)
	{
		return getFieldType(getFieldIndex(name));
	}


	/**
	 * Return the offset (in bytes) of the named field.
	 * @param name The name of the field for which we are after the offset.
	 * @return The offset in bytes of the field, or -1 if not found.
	 */
	public int getFieldOffset(String name)
	{
		return getFieldOffset(getFieldIndex(name));
	}


	/**
	 * Return the size (in bytes) of the named field.
	 * @param name The name of the field for which we are after the size.
	 * @return The size in bytes of the field, or -1 if not found.
	 */
	public int getFieldSize(String name)
	{
		return getFieldSize(getFieldIndex(name));
	}


	/**
     * Locate the first field whose name equals the specified name
     * and return the index of that field.
     * @param name The name of the field to match.
     * @return the index of the field that matches the string (or -1 if not found)
     */
    public int getFieldIndex(String name)
    {
        if (getType() != this)
        {
        	return getType().getFieldIndex(name);
        }
        for(int i=0; i < numFields; i++)
        {
            // name must not be null; when names repeat, the first match wins.
            if (name.equals(fields[i].name))
            {
                return i;
            }
        }
        return -1;
    }


	/**
	 * Find the value of an enum constant
	 * @param name The name of the constant to match.
     * @return the value of the constant or 0
     */
    public static int getConstant(String name)
    {
    	// A missing name and a constant whose value is 0 both return 0.
    	for(int i=0; enumValues != null && i<enumValues.length; i++)
    	{
    		if(name.equals(enumValues[i].name))
    		{
    			return enumValues[i].value;
    		}
    	}
    	return 0;
    }


	/**
     * list all of the CTypes that have been found so far.
     */
	public static void list()
	{
		for(Iterator iter = declaredTypes.iterator(); iter.hasNext();)
		{
			CType t = (CType)iter.next();
			System.out.println(t);
		}
	}


	/**
     * Returns the number of CTypes found so far.
     */
	public static int listSize()
	{
		int count = 0;
		for(Iterator iter = declaredTypes.iterator(); iter.hasNext();)
		{
			CType t = (CType)iter.next();
			count++;
		}
		return count;
	}


	/**
     * Information on a field in a structure. This is the information that
     * is held in the CType.
     */
	class FieldInfo
	{
		/** CType representing the field's type */
		CType type;
		/** offset of the field in the structure (in bits) */
		int offset;
		/** size of the field (in bits) */
		int size;
		/** String containing the name of the field. */
		String name;
	}


	/**
     * Information on an array type. This is the information that
     * is held in the CType for an array.
     */
	class ArrayInfo
	{
		/** No of dimensions in the array */
		int dimensions;
		/** The starting indices of each dimension */
		int start[];
		/** The ending indices of each dimension */
		int end[];
		/** The CType of the base type of the array */
		CType type;
	}
	
	/**
	 * A named enum constant and its value, collected by parseEnum.
	 */
	class EnumValues
	{
		String name;
		int value;
	}
	
    /**
     * Get the String representation of the type. This includes the basic details
     * for the type. If the type is a struct or union, then this will provide a list
     * of the fields within the struct and their byte offets. e.g.
     * <code>
     * Typenum: 7970960
     * name = example_union baseType = 3
     *   addr : 0
     * </code>
     */
	public String toString()
	{
		String str = "Typenum: "+typeNum+"\n";
		str += "name = "+name+" ";
		str += "baseType = "+baseType+"\n";
		int i;

		if (baseType == TYPE_STRUCT || baseType == TYPE_UNION)
		{
			int indirectionLevel;
			CType fieldType;
			for (i=0; i < numFields; i++)
			{
				indirectionLevel = 0;
				fieldType = fields[i].type;
				// Follows derefType to the innermost type and prints one '*' per level; function
				// types add a level too.
				while (fieldType.derefType != null)
				{
					indirectionLevel++;
					fieldType = fieldType.derefType;
				}

				str += "\t" + fieldType.name + " ";
				for (int j = 0; j < indirectionLevel; j++)
					str += "*";
				str += "\t" + fields[i].name + " : " + fields[i].offset/8 + "\n";
			}
		}
		return str;
	}


	/**
     * Deletes all of the CTypes that have been declared. This is called to
     * clear the list of types before processing the next .types file.
     */
	public static void deleteAll()
	{
		declaredTypes = new LinkedList();
		typeMap = new HashMap();
		enumValues = null;
	}

	
	/**
	 * The type number alone defines identity, the same key that create and find use.
	 */
	public int hashCode() {
		return typeNum;
	}

	
	public boolean equals(Object obj) {
		if (!(obj instanceof CType)) return false;
		CType cType = (CType)obj;
		if(this.typeNum == cType.typeNum) {
			return true;
		}
		return false;
	}

}
