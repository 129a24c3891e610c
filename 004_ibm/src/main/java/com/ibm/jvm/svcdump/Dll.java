/*
 * Describes one DLL from its control block at dlcb. The constructor reads the name and wsa.
 * functions and variables decode the export table on first call and cache the result. Both choose
 * one of two table layouts by the eyecatcher at the start of the table that dlcb+68 points to, and
 * getVariableValue searches the cached variables by name.
 */
package com.ibm.jvm.svcdump;

public final class Dll {
    AddressSpace space;
    String name;
    int wsa;
    int dlcb;
    DllFunction[] functions;
    DllVariable[] variables;

    public String getName() {
	return name;
    }

    public long getWsa() {
	return (long)wsa;
    }

    Dll(AddressSpace space, int dlcb) throws Exception {
	this.space = space;
	this.dlcb = dlcb;
	// The name is len bytes at the address stored at dlcb+64, not a length-prefixed string.
	int len = space.readUnsignedShort(dlcb + 60);
	int ptr = space.readInt(dlcb + 64);
	name = space.getString(ptr, len);
	wsa = space.readInt(dlcb + 20);
    }

    DllFunction[] functions() throws Exception {
	if (functions != null) {
	    return functions;
	}

	int dlcbiewbcie = space.readInt(dlcb + 68);
	int eyecatcher = space.readInt(dlcbiewbcie);
	// First layout: a count at +16 and a pointer at +12 to 36-byte entries, each holding the
	// function address at +4 and its name address at +8, so entry 2 is read at expFuncArray+76 and
	// +80.
	if (eyecatcher == 0xc9c5e6c2) {
	    int expFuncArray = space.readInt(dlcbiewbcie + 12);
	    int count = space.readInt(dlcbiewbcie + 16);

	    DllFunction[] functions = new DllFunction[count];

	    for (int i = 0; i < count; i++) {
	        int CIET2_EXP_FUNC_ADDR = space.readInt(expFuncArray + 4 + i * 36);
	        int CIET2_EXP_FUNC_NAME_ADDR = space.readInt(expFuncArray + 8 + i * 36);
		String name = space.getStringWithLength(CIET2_EXP_FUNC_NAME_ADDR);
	    	// The owning module is looked up with true first, and with false only when that gives
	    	// an empty string.
	    	String module = LEDataSaveArea.program(space, CIET2_EXP_FUNC_ADDR, true);
		if (module.length() == 0) {
	    	    module = LEDataSaveArea.program(space, CIET2_EXP_FUNC_ADDR, false);
		}
		functions[i] = new DllFunction(name, CIET2_EXP_FUNC_ADDR, module);
	    }

	    return this.functions = functions;
	}

 	// Second layout: the word at +16 is an offset from the table start to a count, which is
 	// followed by 8-byte pairs of a name offset relative to the table and a function address.
 	int offset_expfuncs = space.readInt(dlcbiewbcie + 16);
	int count = space.readInt(dlcbiewbcie + offset_expfuncs);
	// Prints the block fields and the first six words of the table; the array allocation below
	// then throws for the negative size.
	if (count < 0) {
	    System.out.println("dlcb = " + hex(dlcb));
	    System.out.println("dlcbiewbcie = " + hex(dlcbiewbcie));
	    System.out.println("offset_expfuncs = " + hex(offset_expfuncs));
	    System.out.println("count = " + hex(count));
	    System.out.println("wsa = " + hex(wsa));
	    System.out.println("name = " + name);
	    for (int i = 0; i < 24; i += 4) {
		System.out.println("dlcbiewbcie + " + i + " = " + hex(space.readInt(dlcbiewbcie + i)));
	    }
	}
	DllFunction[] functions = new DllFunction[count];
	int var = dlcbiewbcie + offset_expfuncs + 4;
	for (int i = 0; i < count; i++) {
	    int offset_funcname = space.readInt(var);
	    int addr_func = space.readInt(var + 4);
	    String name = space.getStringWithLength(dlcbiewbcie + offset_funcname);
	    String module = LEDataSaveArea.program(space, addr_func, true);
	    if (module.length() == 0) {
	    	module = LEDataSaveArea.program(space, addr_func, false);
	    }
	    functions[i] = new DllFunction(name, addr_func, module);
	    var += 8;
	}
	return this.functions = functions;
    }

    DllVariable[] variables() throws Exception {
	if (variables != null) {
	    return variables;
	}
	int dlcbiewbcie = space.readInt(dlcb + 68);

	int eyecatcher = space.readInt(dlcbiewbcie);
	if (eyecatcher == 0xc9c5e6c2) {
	    int CIET_VAR_ADDR = space.readInt(dlcbiewbcie + 20);
	    int count = space.readInt(dlcbiewbcie + 24);
	    DllVariable[] variables = new DllVariable[count];
	    for (int i = 0; i < count; i++) {
		int CIET2_EXP_VAR_IS_ADDR = space.readShort(CIET_VAR_ADDR + 12 + i * 16);
		int CIET2_EXP_VAR_OFFSET = space.readInt(CIET_VAR_ADDR + 4 + i * 16);
		int CIET2_EXP_VAR_NAME_ADDR = space.readInt(CIET_VAR_ADDR + 8 + i * 16);

		// A zero flag means the offset is relative to wsa; otherwise it is already an absolute
		// address.
		int varAddr = (CIET2_EXP_VAR_IS_ADDR == 0) ?
		  CIET2_EXP_VAR_OFFSET + wsa : CIET2_EXP_VAR_OFFSET;

		String name = space.getStringWithLength(CIET2_EXP_VAR_NAME_ADDR);
		// The value is read once here and cached with the array, so later calls see the value from
		// the first decode.
		int value = space.readInt(varAddr);

		variables[i] = new DllVariable(name, varAddr, value);
	    }

	    return this.variables = variables;
	}

	// Same second layout as in functions, but the second word of each pair is an offset into wsa.
	int offset_expvars = space.readInt(dlcbiewbcie + 20);
	int count = space.readInt(dlcbiewbcie + offset_expvars);
	DllVariable[] variables = new DllVariable[count];
	int var = dlcbiewbcie + offset_expvars + 4;
	for (int i = 0; i < count; i++) {
	    int offset_varname = space.readInt(var);
	    int qcon_var = space.readInt(var + 4);
	    String name = space.getStringWithLength(dlcbiewbcie + offset_varname);
	    int value = space.readInt( wsa + qcon_var);
	    variables[i] = new DllVariable(name, wsa + qcon_var, value);
	    var += 8;
	}
	return this.variables = variables;
    }


    /**
     * Linear search by exact name; each variables() call after the first returns the cached array.
     * Throws Exception when no name matches.
     */
    int getVariableValue(String variableName) throws Exception {
	for (int i = 0; i < variables().length; i++) {
	    DllVariable variable = variables()[i];
	    if (variable.name.equals(variableName)) {
		return variable.value;
	    }
	}
	throw new Exception("no such variable: " + variableName);
    }

    static String hex( int i ) {		return Integer.toHexString(	i ); }
}
