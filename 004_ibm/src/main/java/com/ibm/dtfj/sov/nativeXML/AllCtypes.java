/*
 * Builds a table of C type descriptions, keyed by type number, from compact description strings,
 * and writes it out as a plain-text listing or as an indented XML Map of DataObject elements.
 * Callers first call create for every type. Parsing each description also creates empty
 * placeholders for any type numbers it references. postProcess then resolves aliases, records
 * back-references from each type to the fields, pointers and arrays that use it, and removes the
 * alias entries. dumpAllTypesAsXML must follow postProcess: it writes unreferenced types first and
 * then the rest, sharing seenItems, seenNames and a fieldsToDump queue across the walk so each
 * type and name is written once.
 */
package com.ibm.dtfj.sov.nativeXML;

import com.ibm.dtfj.sov.utils.Trace;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

public class AllCtypes {

	/**
	 * Base-type codes stored in CType.baseType; they also index baseTypeName, and any value at or
	 * below TYPE_PRIMITIVE, including negative codes that name another table entry, is treated as
	 * a primitive when writing XML.
	 */
	public static final int TYPE_PRIMITIVE = 1;
	public static final int TYPE_STRUCT = 2;
	public static final int TYPE_UNION = 3;
	public static final int TYPE_ENUM = 4;
	public static final int TYPE_POINTER = 5;
	public static final int TYPE_ARRAY = 6;
	public static final int TYPE_FUNCTION = 7;
	public static final int TYPE_ALIAS = 8;
	public static final int TYPE_STRUCTTAG = 9;

	/**
	 * Indexed by the TYPE_ constants, so entry 0 only fills the slot and TYPE_STRUCT (2) maps to
	 * Structure; getBaseTypeName falls back to a table lookup for codes outside 0..9.
	 */
	public static String [] baseTypeName = 
		{ "PRIMITIVE",
		"Primitive",
		"Structure",
		"Union",
		"Enum",
		"Pointer",
		"Array",
		"Function",
		"Alias",
		"StructureTag"};



	/**
	 * Target of every XML line written by indentedPrint; it is set by dumpAllTypesAsXML, so the
	 * XML helpers must run inside that call.
	 */
	Writer xmlStream;

	/**
	 * CType objects already written or deliberately passed over during the XML walk;
	 * xmlDumpDataObject returns at once for any of them.
	 */
	HashSet seenItems = new HashSet();
	/**
	 * Names already written as a DataObject, so a second type with the same name is marked seen
	 * and not written again.
	 */
	HashSet seenNames = new HashSet();

	// Object and methods for creating an XML document

	// Create and hold all of the type info for the dump being analysed.
	TreeMap allTypes = new TreeMap();
	/**
	 * Every reference to a type number yields the one shared CType for that number, including
	 * forward references met while parsing another description. The five-argument create fills it
	 * in later when its own description arrives.
	 */
	CType create(int typeNum){
		// find  or create a CType object for the given typeNum
		CType t;
		if ((t = find(typeNum)) == null){
			t = new CType();
			t.typeNum = typeNum;
			allTypes.put(new Integer(typeNum),t);
		}
		return t;
	}
	/**
	 * Parses the decimal type number from offset to the end of the string, e.g. "*12" with offset
	 * 1 gives type 12; a non-numeric tail throws NumberFormatException to the caller.
	 */
	private CType parseTypeNum(String t, int offset){
		String tnum = t.substring(offset);
		int typeNum = Integer.parseInt(tnum);
		return create(typeNum);
	}
	
	/**
	 * The passed baseType is only a starting value: parseStab overrides it for most descriptions
	 * and keeps it only for the 'Y' and 'r' cases. Calling again for an existing number overwrites
	 * size, name and definition on the shared object.
	 */
	public CType create (int typeNum,
			int baseType,
			int size,
			String name,
			String description){
		// create or recover a CType object
		CType t = create(typeNum);
		// fill in the basic fields
		t.baseType = baseType;
		t.size = size;
		t.name = name;
		t.definition = description;
		if ((description != null) &&
				(description.length() > 0)) {
			t.parseStab(description);
		}
		return t;
	}
	public CType find(int typeNum){
		// find or return null
		return (CType)allTypes.get(new Integer(typeNum));
	}

	/**
	 * Must run once after all types are created and before dumpAllTypesAsXML, whose first pass
	 * depends on the back-reference sets filled here.
	 */
	public void postProcess(){
		// Do whatever analysis needed to prepare to generate XML
		Iterator iter = allTypes.values().iterator();
		while (iter.hasNext()) {
			CType t = (CType)iter.next();
			// Alias entries are resolved only through unAlias in this loop; the second loop drops
			// them.
			if (t.baseType == TYPE_ALIAS) {
				continue;
			}
			
			// Check if this CType object is an array, if so add it to the array
			// elements appearing in
			if (t.baseType == TYPE_ARRAY){
				// if the next is an alias then follow it
				t.arrayInfo.type = t.arrayInfo.type.unAlias();
				// arrayElementOf marks the element type as used, which keeps it out of the first
				// XML pass.
				t.arrayInfo.type.arrayElementOf.add(t);
			}
			// now update any of the types that are referenced by this type
			// to indicate that this is their parent, if any references are Aliases
			// then figure out the actual type
			if ((t.baseType == TYPE_POINTER) ||
					(t.baseType == TYPE_FUNCTION)){
				// derefType is replaced by its resolved target; unAlias can return null for an
				// alias of itself, hence the check.
				t.derefType = t.derefType.unAlias();
				if (t.derefType != null) {
					t.derefType.directReferees.add(t);
				}
			}
			// for each member of this CType object (all the fields)
			// add this type to the list of actual Types to which
			// it refers
			for (int i = 0; i < t.numFields; i++){
				// this field has a type and it needs to account
				// for the fact that this type is referred to by
				// this field
				String fieldName = t.fieldNames[i];
				if (fieldName != null){
					FieldInfo fieldInfo = (FieldInfo)t.fields.get(fieldName);
					if (fieldName.equals("next")){
						t.linkedForward = true;
					}
					if (fieldName.equals("prev")){
						t.linkedBackward = true;
					}
					CType fieldType = fieldInfo.type;
					// Both the field's type and its owning type are replaced in place by their
					// resolved forms, so the FieldInfo stops pointing at alias entries removed
					// below.
					fieldType = fieldType.unAlias();
					fieldInfo.type = fieldType;

					fieldInfo.parent = fieldInfo.parent.unAlias();
					// unless the field is of this type itself
					if (fieldType != t){
						fieldType.usedIn.add(fieldInfo);
					}
					// if the field is the address of a reference, then find what it is referencing
					if (fieldInfo.type.baseType == TYPE_POINTER){
						while(fieldType.derefType != null) fieldType = fieldType.derefType;
						if (fieldType != t){
							fieldType.referees.add(fieldInfo);
						}
					}
				}
			}
		}
		// finally go through again and remove all the aliases setting their names if needs be
		Iterator iter1 = allTypes.values().iterator();
		while (iter1.hasNext()) {
			CType t = (CType)iter1.next();
			if (t.baseType == TYPE_ALIAS){
				CType base =t.unAlias(); 
				if (base != null){
					if ((base.name == null) ||
							(base.name.length() == 0)){
						base.name = t.name;
					}
				}
				// Iterator.remove is needed because removing through the map while iterating its
				// values view would throw ConcurrentModificationException.
				iter1.remove();
			}
		}
	}

	/**
	 * Lists types in ascending type-number order from the TreeMap; a write failure is printed and
	 * the loop carries on with the next type.
	 */
	public void dumpAllTypes(Writer where){
		// dump well formatted type dump to given Writer
		Iterator iter = allTypes.values().iterator();
		while (iter.hasNext()) {
			CType t = (CType)iter.next();
			try {
				where.write(t.toString()); 
				where.write(System.getProperty("line.separator")); 
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}

	}

	public void dumpAllTypesAsXML(Writer xmlStream){
		this.xmlStream = xmlStream;
		indentAndPrint("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); 
		indentAndPrint("<Map xmlns=\"http://www.ibm.com/jtc/jformat\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.ibm.com/jtc/jformat nativeStructure.xsd \">");
		final int FIRST_PASS = 1;
		final int LAST_PASS = 2;
		for (int pass = FIRST_PASS; pass <= LAST_PASS; pass++){
			Iterator iter = allTypes.values().iterator();
			while (iter.hasNext()) {
				CType t = (CType)iter.next();
				// The first pass takes only types nothing refers to, so top-level types come out
				// before the types they contain. The second pass visits everything and relies on
				// seenItems to skip what is already written.
				if (pass == FIRST_PASS){
					// don't do these twice
					if (!((t.referees.isEmpty()) &&
						  (t.directReferees.isEmpty()) &&
						  (t.usedIn.isEmpty()) &&
						  (t.arrayElementOf.isEmpty()))
						)
						continue;
				}
				// Primitive, zero and negative base types are not started as DataObjects here or
				// from the queue.
				if (t.baseType <= TYPE_PRIMITIVE) continue;
				// Unnamed types are skipped at this level; a struct or union reached as a member
				// gets a generated name in dumpMember and is then written from the queue.
				if ((t.name == null) ||
						(t.name.length() == 0) ||
						(t.name.equals("__unnamed")) ||
						(t.name.equals("(null)"))
				)
				{
					continue;
				}
				// Reset for each top-level type; dumpMember, dumpArrayElement and whatToDump
				// append types here while t is being written.
				fieldsToDump = new LinkedList();
				t.xmlDumpDataObject();
				// Queued types can queue more types, so the loop runs until the whole reachable
				// set is written; types already written return early inside xmlDumpDataObject.
				while (!fieldsToDump.isEmpty()){
					CType ft = (CType)fieldsToDump.removeFirst();
					if (ft.baseType <= TYPE_PRIMITIVE) continue;
					ft.xmlDumpDataObject();
				}
			}
		}
		indentAndPrint("</Map>"); 

	}

	public class CType {
		int 		typeNum;
		int			size;
		int 		baseType;
		String		name; // for fields of structs or leaf types
		String		definition;
		CType 		aliasType;
		// things referring to this type
		HashSet referees = new HashSet();
		/**
		 * referees above holds pointer fields whose chain ends at this type; usedIn holds fields
		 * whose type is exactly this type.
		 */
		HashSet usedIn = new HashSet();
		/**
		 * Pointer or function CTypes whose derefType is this type.
		 */
		HashSet directReferees = new HashSet();
		/**
		 * Array CTypes whose element type is this type.
		 */
		HashSet arrayElementOf = new HashSet();

		/**
		 * Set by postProcess when a field is named next or prev respectively.
		 */
		boolean linkedForward = false;
		boolean linkedBackward = false;


		// Struct/Union/Enum
		int numFields;
		/**
		 * Field name to FieldInfo, built by parseStruct; a duplicate name keeps only its last
		 * entry.
		 */
		HashMap fields;
		/**
		 * Names by field position, restoring the declaration order that HashMap iteration does not
		 * keep.
		 */
		String [] fieldNames;
		CType derefType;

		ArrayInfo arrayInfo;

		ArrayList enumValues;

		public String toString(){
			StringBuffer sb = new StringBuffer();
			sb.append(("CType # : ").concat(String.valueOf(typeNum)).concat("(").concat(String.valueOf(name)).concat(")").concat("\n"));
			sb.append("\tbase type : ".concat(String.valueOf(baseType)).concat("\n"));
			sb.append("\tSize : ".concat(String.valueOf(size)).concat("\n"));
			if (aliasType != null){
				sb.append(("\tAlias for : ").concat(String.valueOf(aliasType.typeNum)).concat("\n"));
			}
			if (numFields > 0) {
				for (int i = 0; i < numFields; i++){
					FieldInfo fi = (FieldInfo)fields.get(fieldNames[i]);
					sb.append("\tfield[".concat(String.valueOf(i)).concat("] ").concat("name : ").concat(fieldNames[i])
					.concat(" type : ").concat((String.valueOf(fi.type.typeNum))).concat(" at offset : ").concat(String.valueOf(fi.offset)).concat("\n"));
				}
			}
			if (derefType != null){
				sb.append("\tderefType : ".concat(String.valueOf(derefType.typeNum)).concat("\n"));
			}
			if (arrayInfo != null){
				sb.append("\t ArrayInfo : ".concat(arrayInfo.toString()).concat("\n"));
			}
			return sb.toString();
		}



		/**
		 * Parses one member entry of the form name:type,offsetBits,sizeBits; and returns the index
		 * just past the ';'. For "len:3,64,32;" it records field len of type 3 at byte offset 8
		 * with size 4. Without a ':' it returns the string length, which ends the loop in
		 * parseStruct.
		 */
		private int parseField(String t, int currentChar, int fieldNum){
			int start = currentChar;
			int end = start;
			// field name to ":"
			end = t.indexOf(':',start);
			if (end < 0) return t.length();
			String name = t.substring(start,end);
			end++;
			start = end;

			// field type number  to ","
			end = t.indexOf(',',start);
			int typeNum = Integer.parseInt(t.substring(start,end));
			CType type = create(typeNum);
			end++;
			start = end;

			// field offset in BITS ","
			end = t.indexOf(',',start);
			int fieldOffset = Integer.parseInt(t.substring(start,end));
			// Integer division truncates, so a bit-field starting at bit 3 gets byte offset 0.
			fieldOffset = fieldOffset / 8;

			end++;
			start = end;	

			// field size in BITS
			end = t.indexOf(';',start);

			int size = Integer.parseInt(t.substring(start,end));
			size = size / 8;
			fields.put(name, new FieldInfo(this,type,fieldNum,fieldOffset,size,name));
			end++;
			return end;
		}
		/**
		 * Example: "s8x:1,0,32;y:1,32,32;" sets size 8 unless a size was already passed to create,
		 * then adds field x at offset 0 and field y at offset 4.
		 */
		private void parseStruct(String t,int currentChar){
			// currentChar points to either 's' or 'u' next should be the number of bytes used
			
			int fieldNum = 0;
			int start = currentChar + 1;
			fields = new HashMap();
			// An exact "s0" is a zero-size struct with no members; naming it void makes
			// xmlDumpDataObject skip it.
			if (t.equals("s0")) {
				if (name == null){
					name = "void";
				}
				return;
			}
			// skip the digits of the byte size
			while(t.charAt(start) >= '0'  && t.charAt(start) <= '9'){
				start++;
			}
			// A nonzero size given to create takes precedence over the byte count in the
			// description.
			if (size == 0) {
				size = Integer.parseInt(t.substring(currentChar + 1,start));
			}
			while (start < t.length()){		
				start = parseField(t,start,fieldNum);
				fieldNum++;
			}
			numFields = fields.size();
			fieldNames = new String[numFields];
			// fieldNames is sized by the map but indexed by fieldNum, so member names must be
			// unique for every position to fit.
			Iterator it = fields.keySet().iterator();
			while (it.hasNext()){
				String fieldName = (String)it.next();
				fieldNum = ((FieldInfo)fields.get(fieldName)).fieldNum;
				fieldNames[fieldNum] = fieldName;
			}

		}

		/**
		 * For "ar1;0;9;5" it records bounds 0 and 9 and element type 5; only one dimension is
		 * kept.
		 */
		private void parseArray(String t){
			// after the first ';' come the lower bound, the upper bound and the element type, separated by ';'
			arrayInfo = new ArrayInfo();
			int start;
			int end;
			start = t.indexOf(';') + 1;
			arrayInfo.dimensions = 1;
			arrayInfo.start = new int[1];
			arrayInfo.end = new int[1];
			end = t.indexOf(';',start);
			
			arrayInfo.start[0] = Integer.parseInt(t.substring(start,end));
			end++;
			start = end;
			end = t.indexOf(';',start);
			arrayInfo.end[0] = Integer.parseInt(t.substring(start,end));
			end++;
			start = end;
			while (end < t.length()){		
				if (t.charAt(end) == ';') break;
				end++;
			}
			arrayInfo.type = create(Integer.parseInt(t.substring(start,end)));
		}

		/**
		 * Skips an optional signed number and ':' after the 'e', then reads name:value, pairs. For
		 * "eRED:0,GREEN:1,;" it adds RED=0 and GREEN=1 and stops at the ';', after which no ':' is
		 * found.
		 */
		private void parseEnum(String t, int offset){
			//offset points to the 'e'
			enumValues = new ArrayList();
			offset += 1;
			if (t.charAt(offset)=='-'){
				offset++;
			}
			while(t.charAt(offset) >= '0'  && t.charAt(offset) <= '9'){
				offset++;
			}
			if (t.charAt(offset) == ':'){
				offset++;
			}
			int start = offset;
			int end = start;
			while (end < t.length()){
				end = t.indexOf(':',start);
				// No further ':' means no more values; a ':' right at start means an empty name
				// and also ends the list.
				if (end < 0) return;
				if (end == start) return;

				String name = t.substring(start,end);
				end += 1;
				start = end;
				end = t.indexOf(',',start);
				String enumVal = t.substring(start,end);
				// Integer.parseInt would throw on 2147483648, which does not fit in an int.
				if (enumVal.equals("2147483648")){
					// treat an unsigned 2^31 as the signed minimum value
					enumVal = "-2147483648";
				}
				int val = Integer.parseInt(enumVal);
				end += 1;
				start = end;
				enumValues.add(new EnumValue(name,val));
			}
		}
		/**
		 * Dispatches on the first character after an optional leading 'V' or 'k'. For example,
		 * "*7" makes a pointer to type 7, "-3" stores -3 as the base type, and a bare number such
		 * as "7" makes an alias of type 7.
		 */
		private void parseStab(String description){
			int index = 0;
			if (description == null) return; 
			if (description.length() == 0) return;
			
			if (description.charAt(index) == 'V' || description.charAt(index) == 'k') index++;
			switch (description.charAt(index)){
			case '*':
				baseType = TYPE_POINTER;
				derefType = parseTypeNum(description, index + 1);
				break;
			case 'f':
				baseType = TYPE_FUNCTION;
				derefType = parseTypeNum(description, index + 1);
				break;
			case 'Y':
				break;
			case 'a':
				baseType = TYPE_ARRAY;
				parseArray(description);
				break;
			case 's':
				baseType = TYPE_STRUCT;
				parseStruct(description, index);
				break;
			case 'u':
				baseType = TYPE_UNION;
				parseStruct(description, index);
				break;
			case 'e':
				baseType = TYPE_ENUM;				
				Trace.writeToTrace("Found an enum ".concat(description));
				parseEnum(description, index);
				break;
			case 'r':
				break;
			// A negative number becomes the baseType itself, below TYPE_PRIMITIVE, so unAlias and
			// getBaseTypeName later resolve it with find.
			case '-':
				String tnum = description.substring(index);
				int typeNum = Integer.parseInt(tnum);
				baseType = typeNum;
				break;
			default:
				baseType = AllCtypes.TYPE_ALIAS;
				aliasType = parseTypeNum(description,index);
				// An alias of its own number has no target; it keeps TYPE_ALIAS with a null
				// aliasType, and postProcess later removes it.
				if (aliasType == this) {
					aliasType = null;
					if (name == null){
						name = "void";
					}
				}
				break;
			}
		}
		/**
		 * Private so that instances come only from create, which registers each one in allTypes.
		 */
		private CType(){
		}
		/**
		 * Follows aliasType links until it reaches a non-alias or an alias with no target. The
		 * cycle check compares each step with the one just before it. It catches an alias whose
		 * aliasType is itself, prints both types to standard error and returns null.
		 */
		CType unAlias(){
			// returns null if it is circular
			CType previous = null;
			CType t = this;
			while (t.baseType == TYPE_ALIAS){
				if (t == previous) {
					System.err.println(String.valueOf(name).concat(" ").concat(String.valueOf(typeNum)));
					System.err.println(String.valueOf(t.name).concat(" ").concat(String.valueOf(t.typeNum)));
					return null;
				}
				if (t.aliasType == null) {
					break;
				}			
				previous = t;
				t = t.aliasType;
			}
			// see if we can find the real thing
			if (t.baseType < 0) {
				CType base =find(t.baseType);
				if (base != null) {
					t = base;
				}
			}	
			return t;
		}
		private void getParentNames(FieldInfo parent, ArrayList allParents, String nameSoFar ){
			// returning arrayList of all the possible parents
			// are where they are nested	
			HashSet usedIn = parent.parent.usedIn;
			if (usedIn.isEmpty()) {
				// no more levels
				allParents.add(String.valueOf(parent.parent.name).concat(".").concat(nameSoFar));
				return;
			}
			Iterator iP = usedIn.iterator();
			while (iP.hasNext()){
				FieldInfo nextParent = (FieldInfo)iP.next();
				getParentNames(nextParent,allParents,String.valueOf(parent.name).concat(".").concat(nameSoFar));
			}

		}

		/**
		 * A missing or empty name gives a placeholder with the type number, e.g. "null name for
		 * type 42".
		 */
		public String getName(){
			// this method is used to find the real name for a type
			if ((name == null) || (name.length() == 0)) {
				return "null name for type ".concat(String.valueOf(typeNum));
			}
			return name;
		}

		/**
		 * Codes 0..9 come from baseTypeName. Any other code is looked up as a type number, and
		 * that type's name is copied into this type's name field, even when it is null.
		 */
		private String getBaseTypeName(int baseType){
			// if the baseType is negative then need to find another base type to lean on
			if ((baseType >= 0) &&
					(baseType < baseTypeName.length)) {
				return baseTypeName[baseType];
			}
			CType base =find(baseType);
			if (base != null) {
				name = base.name;
				if ((name != null) && (name.length() != 0)) return name;
			}
			return "unknown baseType ".concat(String.valueOf(baseType));
		}		

		/**
		 * Wraps whatToDump(true) in one DataObject element. Nothing is written for types in
		 * seenItems, types named (null) or void, or a name already written, so two different types
		 * sharing a name produce one element.
		 */
		public void xmlDumpDataObject(){
			// dump a Datatype for this CType object
			if (AllCtypes.this.seenItems.contains(this)) return;
			String name = getName();
			if (name.equals("(null)")) return;
			if (name.equals("void")) return;
			if (AllCtypes.this.seenNames.contains(name)){
				AllCtypes.this.seenItems.add(this);
				return;
			}
			AllCtypes.this.seenNames.add(name);
			AllCtypes.this.indentAndPrint("<DataObject name=\"".concat(getName()).concat("\" type=\"CTypeObject\" size=\"").concat(String.valueOf(size)).concat("\" >"));
			whatToDump(true);
			AllCtypes.this.indentAndPrint("</DataObject>\n");
			return;	
		}
		/**
		 * topLevel decides how a named struct or union is written. At the top its fields are
		 * written inline. Below the top a one-line element such as <Structure type="name" /> is
		 * written, and the type is queued for its own DataObject. Unnamed and __unnamed structs
		 * are always written inline.
		 */
		private void whatToDump(boolean topLevel){
			switch (baseType) {
			case TYPE_ENUM:
				xmlDumpEnum();
				AllCtypes.this.seenItems.add(this);
				break;
			case TYPE_STRUCT:
			case TYPE_UNION:
				if (name == null){
					xmlDumpFields();
					AllCtypes.this.seenItems.add(this);
					break;
				}
				if ((name.length() == 0) || (topLevel)){
					xmlDumpFields();
					AllCtypes.this.seenItems.add(this);
					break;
				}
				if (name.equals("__unnamed")){
					xmlDumpFields();
					AllCtypes.this.seenItems.add(this);
				}
				else {
					AllCtypes.this.indentAndPrint("<".concat(getBaseTypeName(baseType)).concat(" type=\"").concat(getName()).concat("\" />"));
					AllCtypes.this.fieldsToDump.addLast(this);
				}
				break;
			case TYPE_FUNCTION:
				xmlDumpFunction();
				AllCtypes.this.seenItems.add(this);
				break;
			case TYPE_POINTER:
				xmlDumpReference();
				AllCtypes.this.seenItems.add(this);
				break;
			case TYPE_ARRAY:
				xmlDumpArray();
				AllCtypes.this.seenItems.add(this);
				break;
			default:
				// A nonzero code is printed through getBaseTypeName and zero prints the type's own
				// name, followed by the code in parentheses, e.g. Primitive(1) for TYPE_PRIMITIVE.
				AllCtypes.this.indentAndPrint("<Primitive type=\"".concat(String.valueOf((baseType != 0)? getBaseTypeName(baseType):name)).concat("(").concat(String.valueOf(baseType)).concat(")").concat("\" size=\"").concat( String.valueOf(size)).concat("\" />"));
				AllCtypes.this.seenItems.add(this);
				break;
			}
		}

		private void xmlDumpFunction(){
		}
		private void xmlDumpEnum(){
			AllCtypes.this.indentAndPrint("<Enumeration size=\"".concat(String.valueOf(size)).concat("\">"));
			Iterator iE = enumValues.iterator();
			while (iE.hasNext()){
				((EnumValue)iE.next()).xmlDump();	
			}
			AllCtypes.this.indentAndPrint("</Enumeration>");
		}
		/**
		 * Walks fields in declaration order and lets each field's type write its own Member
		 * element, since the form depends on the member's type rather than on the owner.
		 */
		private void xmlDumpFields(){
			for (int i = 0; i < numFields; i++){
				String fieldName = fieldNames[i];
				FieldInfo fieldInfo = (FieldInfo)fields.get(fieldName);
				// pass this to the member type as it may be nested types....
				CType fieldType = fieldInfo.type;
				fieldType.dumpMember(fieldInfo);
			}	
		}
		/**
		 * Called on the member's type with the owning field's FieldInfo; the name and byte offset
		 * come from the field, while size and kind come from this type.
		 */
		private void dumpMember(FieldInfo fieldInfo) {
			String memberPrefix = "<Member name=\"".concat(fieldInfo.name).concat("\" offset=\"").concat(String.valueOf(fieldInfo.offset)).concat("\" type=\"");
			switch (baseType) {
			case TYPE_FUNCTION:
				AllCtypes.this.indentAndPrint(memberPrefix.concat("Function\" size=\"").concat(String.valueOf(size)).concat("\" returnType=\"").concat(derefType.getName()).concat("\" />"));
				AllCtypes.this.fieldsToDump.add(derefType);
				break;
			case TYPE_POINTER:
				// Each step down the derefType chain adds one to indirectionCount and marks the
				// step seen, so intermediate pointer types are not written separately. A char**
				// member gives indirectionCount 2 and the name of char's type.
				boolean isFunction = false;
				int indirectionCount = 0;
				CType referencedType = this;
				while (referencedType.derefType != null){
					AllCtypes.this.seenItems.add(referencedType);
					referencedType = referencedType.derefType;
					if (referencedType.baseType == TYPE_FUNCTION){
						isFunction = true;
					} 
					indirectionCount += 1;
				}
				// The default is stored on this shared pointer type, so later output of the same
				// type also shows 4.
				if (size == 0){
					// default a missing pointer size to 4 bytes
					size = 4;
				}
				if (isFunction){
					AllCtypes.this.indentAndPrint(memberPrefix.concat("FunctionPointer\" size=\"").concat(String.valueOf(size)).concat("\" returnType=\"").concat(referencedType.getName()).concat("\" />"));
				} else {
					AllCtypes.this.indentAndPrint(memberPrefix.concat("ReferenceTo\" size=\"").concat(String.valueOf(size)).concat("\" indirectionCount=\"").concat(String.valueOf(indirectionCount)).concat("\" ReferencedType=\"").concat(referencedType.getName()).concat("\" />"));
				}
				AllCtypes.this.fieldsToDump.add(referencedType);
				break;
			case TYPE_ARRAY:
				// dumped as a static 1D array
				memberPrefix = memberPrefix.concat("Array\" dimensions=\"1\" indexFirst=\"")
						.concat(String.valueOf(arrayInfo.start[0])).concat("\" indexLast=\"").concat(String.valueOf(arrayInfo.end[0])).concat("\" ")
						.concat("elementType=\"");
				// The element type writes the rest of the element, completing the elementType
				// attribute opened in memberPrefix.
				arrayInfo.type.dumpArrayElement(memberPrefix);
				AllCtypes.this.seenItems.add(this);
				break;
			case TYPE_ENUM:
				// Enum members are written as a uint of the enum's size, without their values.
				AllCtypes.this.indentAndPrint(memberPrefix.concat("uint\" size=\"").concat(String.valueOf(size)).concat("\" />"));
				AllCtypes.this.seenItems.add(this);
				break;
			case TYPE_STRUCT:
			case TYPE_UNION:
				// A missing, empty or __unnamed name is replaced permanently, e.g.
				// generatedTypeName_57. The queued type then passes the name checks in
				// xmlDumpDataObject, and its DataObject matches this member's type attribute.
				if (name == null){
					name = "generatedTypeName_".concat(String.valueOf(typeNum));
				}
				if ((name.length() == 0) ||
					(name.equals("__unnamed"))){
					name = "generatedTypeName_".concat(String.valueOf(typeNum));
				}
				AllCtypes.this.indentAndPrint(memberPrefix.concat(getName()).concat("\" size=\"").concat( String.valueOf(size)).concat("\" />"));
				AllCtypes.this.fieldsToDump.addLast(this);
				break;
			default:
				AllCtypes.this.indentAndPrint(memberPrefix.concat(String.valueOf((baseType != 0)? getBaseTypeName(baseType):name)).concat("\" size=\"").concat( String.valueOf(size)).concat("\" />"));
				AllCtypes.this.seenItems.add(this);
				// Also marks the type stored under a negative base code as seen, so it is not
				// written separately later.
				if (baseType != 0){
					CType base =find(baseType);
					if (base != null){
						AllCtypes.this.seenItems.add(base);
					}
				}
				break;
			}
		}
		
		/**
		 * Completes a Member whose elementType attribute dumpMember opened; memberPrefix ends
		 * inside that attribute value.
		 */
		private void dumpArrayElement(String memberPrefix) {
			switch (baseType) {
			case TYPE_FUNCTION:
				AllCtypes.this.indentAndPrint(memberPrefix.concat("Function\" returnType=\"").concat(derefType.getName()).concat("\" />"));
				AllCtypes.this.fieldsToDump.add(derefType);
				AllCtypes.this.seenItems.add(this);
				break;
			case TYPE_POINTER:
				int indirectionCount = 0;
				CType referencedType = this;
				while (referencedType.derefType != null){
					AllCtypes.this.seenItems.add(referencedType);
					referencedType = referencedType.derefType;
					indirectionCount += 1;
				}
				AllCtypes.this.indentAndPrint(memberPrefix.concat("ReferenceTo\" size=\"").concat(String.valueOf(size)).concat("\" indirectionCount=\"").concat(String.valueOf(indirectionCount)).concat("\" ReferencedType=\"").concat(referencedType.getName()).concat("\" />"));
				AllCtypes.this.fieldsToDump.add(referencedType);
				AllCtypes.this.seenItems.add(this);
				break;
			case TYPE_ARRAY:
				// Nested arrays get a placeholder name such as "null Name 12", which is stored on
				// the type.
				if ((name == null) ||
					(name.length() == 0) ||
					(name.equals("__unnamed"))){
					name = "null Name ".concat(String.valueOf(typeNum));
				}
				AllCtypes.this.indentAndPrint(memberPrefix.concat(getName()).concat("\" size=\"").concat( String.valueOf(size)).concat("\" />"));
				AllCtypes.this.seenItems.add(this);
				break;
			case TYPE_STRUCT:
			case TYPE_UNION:
				// A named struct or union is written as a one-line element and queued. An unnamed
				// one is written inline as a DataObject inside an open Member element, whose
				// closing tag restores the indent.
				if ((name != null) &&
					(name.length() != 0) &&
					(!name.equals("__unnamed"))) {
					AllCtypes.this.indentAndPrint(memberPrefix.concat(getBaseTypeName(baseType)).concat("\" ")
							.concat(getBaseTypeName(baseType)).concat("Type=\"").concat(getName()).concat("\" ")
							.concat("size=\"").concat(String.valueOf(size)).concat("\" />"));
					AllCtypes.this.fieldsToDump.add(this);
				} else {
					AllCtypes.this.indentAndPrint(memberPrefix.concat(getBaseTypeName(baseType)).concat("\" "
							+ ">"));
					xmlDumpDataObject();
					AllCtypes.this.indentAndPrint("</Member>");
				}
				break;
			default:
				AllCtypes.this.indentAndPrint(memberPrefix.concat(String.valueOf((baseType != 0)? getBaseTypeName(baseType):name)).concat("\" size=\"").concat( String.valueOf(size)).concat("\" />"));
				AllCtypes.this.seenItems.add(this);
				if (baseType != 0){
					CType base =find(baseType);
					if (base != null){
						AllCtypes.this.seenItems.add(base);
					}
				}
				break;
			}
		}
		/**
		 * Counts pointer levels and writes the final target inside the ReferenceTo element as a
		 * non-top-level type, so a named struct target appears as a one-line element and is
		 * queued.
		 */
		private void xmlDumpReference(){
			//always a pointer or reference to something else
			int indirectionCount = 0;
			CType referencedType = this;
			while (referencedType.derefType != null){
				referencedType = referencedType.derefType;
				indirectionCount += 1;
			}
			AllCtypes.this.indentAndPrint("<ReferenceTo indirectionCount=\"".concat(String.valueOf(indirectionCount)).concat("\">"));
			referencedType.whatToDump(false);
			AllCtypes.this.indentAndPrint("</ReferenceTo>");

		}
		private void xmlDumpArray(){
			AllCtypes.this.indentAndPrint("<Array dimensions=\"1\" indexFirst=\"".concat(String.valueOf(arrayInfo.start[0])).concat("\" indexLast=\"").concat(String.valueOf(arrayInfo.end[0])).concat("\" >"));
			// An element type already written is given only by name; otherwise its DataObject is
			// written inline, which also marks it seen.
			if (AllCtypes.this.seenItems.contains(arrayInfo.type)) {
				AllCtypes.this.indentAndPrint("<ArrayElement type=\"".concat(String.valueOf(arrayInfo.type.name)).concat("\" />"));
			} else {
				arrayInfo.type.xmlDumpDataObject();
			}
			AllCtypes.this.indentAndPrint("</Array>");
		}
		
		private void xmlDumpEmbedded(String fieldName){
			AllCtypes.this.indentAndPrint("<DataObject name=\"".concat(fieldName).concat("\" type=\"CTypeObject\">"));
			whatToDump(false);
			AllCtypes.this.indentAndPrint("</DataObject>");
		}
		private void dumpReferees(){
			// obtain a sorted keyset of all the referee names
			ArrayList allRefs = new ArrayList(referees.size());
			Iterator iT = referees.iterator();
			while (iT.hasNext()){
				FieldInfo ref = (FieldInfo) iT.next();
				String fieldName = ref.name;
				ArrayList allParents = new ArrayList();
				getParentNames(ref,allParents,"");
				Iterator iP = allParents.iterator();
				while (iP.hasNext()){
					allRefs.add(((String)iP.next()).concat(fieldName));
				}
			}
			Object [] refsArray = allRefs.toArray();
			Arrays.sort(refsArray,new CaseIndependentStringComparator());
			Iterator iR = Arrays.asList(refsArray).iterator();
			while (iR.hasNext()){
				AllCtypes.this.indentAndPrint("<Reference ref=\"".concat((String)iR.next()).concat("\" />"));
			}
		}
	}

	class Referee {
		// all the info about who refers to a typ
		CType type;
		FieldInfo field;
		Referee(CType t,FieldInfo f){
			type = t;
			field = f;
		}
	}
	/**
	 * One member of a struct or union: parent is the owning type, type is the member's type,
	 * fieldNum its position, and offset and size are in bytes after parseField's bit-to-byte
	 * conversion.
	 */
	class FieldInfo {
		// all the info about a who is referred to
		CType parent;
		CType type;
		int fieldNum;
		int offset;
		int size;
		String name;

		FieldInfo(CType parent, CType type, int fieldNum, int offset, int size, String name){
			this.parent = parent;
			this.type = type;
			this.fieldNum = fieldNum;
			this.offset = offset;
			this.size = size;
			this.name = name;
		}
	}
	/**
	 * parseArray fills a single dimension, so start and end each hold one entry.
	 */
	class ArrayInfo{
		int dimensions;
		int [] start;
		int [] end;
		CType type;
		public String toString(){
			return "dimensions : ".concat(String.valueOf(dimensions)).concat(" start[0] : ").concat(String.valueOf(start[0])).concat("end[0]").concat(String.valueOf(end[0])).concat(" type : ").concat(String.valueOf(type.typeNum));
		}
	}
	/**
	 * One enumerator name and value from parseEnum, written as an EnumerationValue element.
	 */
	class EnumValue{
		String name;
		int value;
		EnumValue(String name, int value){
			this.name = name;
			this.value = value;
		}
		void xmlDump(){
			AllCtypes.this.indentAndPrint("<EnumerationValue name=\"".concat(name).concat("\" value=\"").concat(String.valueOf(value)).concat("\" />"));
		}
	}
	class CaseIndependentStringComparator implements 
	Comparator{

		/**
		 * Orders strings by their upper-cased forms, so case does not affect the order.
		 */
		public int compare(Object o1, Object o2){
			return ((String)o1).toUpperCase().compareTo(((String)o2).toUpperCase());
		}
	} 
	/**
	 * Types still to write as DataObjects. dumpAllTypesAsXML creates it for each top-level type,
	 * so the member-writing methods that append to it need that call to have started.
	 */
	LinkedList fieldsToDump;

	/**
	 * Current indent in spaces; only indentAndPrint changes it.
	 */
	private int indentLevel = 0;
	/**
	 * 40 spaces; indentedPrint writes it repeatedly for deeper indents.
	 */
	private static String manySpaces = "                                        ";
	private static final int INDENTBY = 4;


	/**
	 * Keeps the indent in step with XML nesting: <? lines and self-closing /> lines leave it
	 * alone, </ lines move out by 4 before printing, and any other line moves later lines in by 4.
	 * Example: <Map ...> at 0, its children at 4, </Map> back at 0. Every opening line needs a
	 * matching closing line or the level drifts.
	 */
	void indentAndPrint(String toPrint){
		if (( toPrint.regionMatches(0,"<?",0,2))) {
			indentedPrint(toPrint);
		} else if ((toPrint.regionMatches(0,"</",0,2))){
			indentLevel -= INDENTBY;
			indentedPrint(toPrint);
		} else {
			// A string shorter than two characters gives a negative offset, for which
			// regionMatches returns false, so it is treated as an opening line.
			if ((toPrint.regionMatches((toPrint.length() - 2) ,"/>",0,2))) {
				indentedPrint(toPrint);
			} else {
				indentedPrint(toPrint);
				indentLevel += INDENTBY;
			}
		}
	}
	/**
	 * Writes the indent, the text and the platform line separator; at level 48 it writes 40
	 * spaces, then 8 more, then the text. Any failure, including substring throwing for a negative
	 * level, is rethrown unchecked and ends the XML dump.
	 */
	private void indentedPrint(String toPrint){
		try {
			int i = indentLevel;
		while (i > manySpaces.length()){
			xmlStream.write(manySpaces);
			i -= manySpaces.length();
		}
		xmlStream.write(manySpaces.substring(0, i).concat(toPrint));
		xmlStream.write(System.getProperty("line.separator")); 
			
		} catch (Exception ex){
			throw new RuntimeException(ex);
		}
		
	}

}
