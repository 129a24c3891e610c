/*
 * Checks that DescriptorManager, once loadConfiguration has read a structure-description XML file,
 * answers getDescriptor by structure name with descriptors whose members report type, byte offset,
 * byte size and pointer indirection. One test writes a fixed document to a temporary file and
 * walks its three top-level structures. The other loads an empty file and checks that nothing
 * reaches standard error and no structure is found. Each test builds its own manager, so no parsed
 * state carries over between them.
 */
package com.ibm.dtfj.sov.data;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DescriptorManagerTest {
    /**
     * A fresh folder is made for each test and deleted after it, so file names can repeat across
     * tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Structure descriptions in the form nativeXML.Generator writes them. */
    static final String XML = String.join(System.lineSeparator(),
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
        "<Map xmlns=\"http://www.ibm.com/jtc/jformat\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.ibm.com/jtc/jformat nativeStructure.xsd \">",
        "    <DataObject name=\"execenv\" type=\"CTypeObject\" size=\"48\" >",
        "        <Member name=\"id\" offset=\"0\" type=\"int\" size=\"4\" />",
        "        <Member name=\"thread\" offset=\"8\" type=\"ReferenceTo\" size=\"8\" indirectionCount=\"1\" ReferencedType=\"Hjava_lang_Thread\" />",
        "        <Member name=\"callback\" offset=\"16\" type=\"FunctionPointer\" size=\"8\" returnType=\"void\" />",
        "        <Member name=\"name\" offset=\"24\" type=\"Array\" dimensions=\"1\" indexFirst=\"0\" indexLast=\"7\" elementType=\"char\" size=\"1\" />",
        "        <Member name=\"slots\" offset=\"32\" type=\"Array\" dimensions=\"1\" indexFirst=\"0\" indexLast=\"0\" elementType=\"Structure\" >",
        "            <DataObject name=\"null name for type 12\" type=\"CTypeObject\" size=\"8\" >",
        "                <Member name=\"tag\" offset=\"0\" type=\"short\" size=\"2\" />",
        "                <Member name=\"value\" offset=\"4\" type=\"int\" size=\"4\" />",
        "            </DataObject>",
        "",
        "        </Member>",
        "        <Member name=\"lock\" offset=\"40\" type=\"sys_mon\" size=\"8\" />",
        "    </DataObject>",
        "",
        "    <DataObject name=\"sys_mon\" type=\"CTypeObject\" size=\"8\" >",
        "        <Member name=\"owner\" offset=\"0\" type=\"ReferenceTo\" size=\"8\" indirectionCount=\"2\" ReferencedType=\"execenv\" />",
        "    </DataObject>",
        "",
        "    <DataObject name=\"state\" type=\"CTypeObject\" size=\"4\" >",
        "        <Enumeration size=\"4\">",
        "            <EnumerationValue name=\"RUNNING\" value=\"0\" />",
        "        </Enumeration>",
        "    </DataObject>",
        "",
        "</Map>", "");

    @Test
    public void readsTheStructuresGeneratorWrites() throws Exception {
        File xml = tmp.newFile("dump.xml");
        // Written as UTF-8 to match the encoding the XML declaration states.
        Files.write(xml.toPath(), XML.getBytes(StandardCharsets.UTF_8));
        DescriptorManager manager = new DescriptorManager();
        manager.loadConfiguration(xml);

        // The 48 comes from the DataObject's size attribute, not from adding up member sizes.
        DataObjectDescriptor ee = manager.getDescriptor("execenv");
        assertEquals(48, ee.getByteSize());
        DescriptorMember id = ee.getMember("id");
        assertEquals("int", id.getType());
        assertEquals(4, id.getByteSize());
        assertEquals(0, id.getIndirection());

        // a pointer member is typed by what it points to, with the pointers to follow
        DescriptorMember thread = ee.getMember("thread");
        assertEquals("Hjava_lang_Thread", thread.getType());
        assertEquals(8, thread.getByteOffset());
        assertEquals(1, thread.getIndirection());
        // The owner member is declared with indirectionCount 2, so the count is reported as
        // written and is not capped at one.
        assertEquals(2, manager.getDescriptor("sys_mon").getMember("owner").getIndirection());
        // A function pointer keeps its own type name and counts no indirection, although its size
        // is a pointer's 8 bytes.
        assertEquals("FunctionPointer", ee.getMember("callback").getType());
        assertEquals(0, ee.getMember("callback").getIndirection());

        // The cast checks that an Array member is built as an ArrayDescriptor; indexFirst 0 to
        // indexLast 7 spans eight chars.
        ArrayDescriptor name = (ArrayDescriptor) ee.getMember("name");
        assertEquals(24, name.getByteOffset());
        assertEquals(7, name.getIndexLast());

        // an unnamed structure in place keeps its own members
        StructUnionDescriptor slots = (StructUnionDescriptor) ee.getMember("slots");
        // The member's type is the array's elementType, not the name of the nested DataObject.
        assertEquals("Structure", slots.getType());
        assertEquals(32, slots.getByteOffset());
        // The offset is 4 within the nested structure, not 32 + 4 = 36 within execenv.
        assertEquals(4, slots.getMember("value").getByteOffset());
        // A structure nested inside a member is not registered under its own name.
        assertNull(manager.getDescriptor("null name for type 12"));

        // A member typed by another structure's name keeps that name and carries no indirection
        // attribute.
        assertEquals("sys_mon", ee.getMember("lock").getType());
        // This structure holds only an Enumeration, yet its size still comes from the DataObject
        // attribute.
        assertEquals(4, manager.getDescriptor("state").getByteSize());
        // An unknown name gives null rather than an exception.
        assertNull(manager.getDescriptor("classloader"));
    }

    @Test
    public void anEmptyFileHoldsNoStructures() throws Exception {
        DescriptorManager manager = new DescriptorManager();
        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Standard error is captured so the test can check that the empty file produced no
        // message.
        System.setErr(new PrintStream(err, true));
        try {
            // newFile creates a file of zero bytes.
            manager.loadConfiguration(tmp.newFile("empty.xml"));
        } finally {
            // Restored in finally, so a failing load does not leave later tests writing into the
            // buffer.
            System.setErr(old);
        }
        assertEquals("", err.toString());
        assertNull(manager.getDescriptor("execenv"));
    }
}
