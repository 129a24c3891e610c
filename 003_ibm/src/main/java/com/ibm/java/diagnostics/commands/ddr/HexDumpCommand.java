/*
 * Implements the hexdump command, which reads bytes one at a time from the native context's
 * address space starting at a given address. It prints lines of sixteen bytes, each with the line
 * address, hex pairs grouped in fours and an ASCII column, plus an EBCDIC column when the image's
 * system type names z/OS. Reading stops at the first byte that cannot be accessed or is corrupt,
 * and a message naming that address follows the output. The address and byte count used are then
 * stored in the context's properties.
 */
package com.ibm.java.diagnostics.commands.ddr;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.j9ddr.plugins.NativePlugin;
import com.ibm.java.diagnostics.core.NumberUtils;
import com.ibm.java.diagnostics.core.NumberUtilsException;
import com.ibm.java.diagnostics.data.Format;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.CommandException;

import java.io.PrintStream;

@NativePlugin(version = ".*", pkg = ".*")
public class HexDumpCommand extends BaseDDRCommand {

	private static final String HELP = "outputs a section of memory in hexadecimal, ascii and ebcdic, where the optional size parameter controls the amount of data dumped";
	private static final String CURRENT_MEM_ADDRESS = "currentMemPtrAddress";
	private static final String CURRENT_NUM_BYTES_TO_PRINT = "currentNumBytes";

	public HexDumpCommand() {
		addCommand("hexdump", "<hex address> [size]", HELP);
	}

	@Override
	public void subrun(String s, String[] args) throws CommandException {

		doCommand(args);

	}

	public void doCommand(String[] args) {
		StringBuffer stringBuffer = new StringBuffer();
		ImageAddressSpace imageAddressSpace = nctx.getAddressSpace();
		boolean is_zOSdump = false;

		if (null == imageAddressSpace) {
			out.println("Could not find an address space which contains a process in this core file");
			return;
		}

		long addressInDecimal = 0;
		// 256 is the length used when no size argument follows the address.
		int numBytesToPrint = 256;

		if (0 != args.length) {
			Long address;
			try {
				address = NumberUtils.toLong(args[0]);

			} catch (NumberUtilsException e) {
				out.println("Specified address is invalid");
				return;
			}
			addressInDecimal = address.longValue();

			if (args.length > 1) {
				try {
					// The size is parsed as decimal; a zero or negative size leaves the loop
					// without reading any byte.
					numBytesToPrint = Integer.parseInt(args[1]);
				} catch (NumberFormatException e) {
					out.println("Specified length is invalid");
					return;
				}
			}
		} else {
			out.println("\"hexdump\" requires at least an address parameter");
			return;
		}

		ImagePointer imagePointerBase = imageAddressSpace
				.getPointer(addressInDecimal);
		String rawHexString;
		int asciiIndex = 0;
		String hexText;
		ImagePointer imagePointer;
		String fixedHexString;
		String asciiChars = "";
		String ebcdicChars = "";
		String message = null;

		try {
			// Any failure to read the system type leaves the dump treated as non-z/OS, so no
			// EBCDIC column is printed.
			is_zOSdump = nctx.getImage().getSystemType().toLowerCase()
					.indexOf("z/os") >= 0;
		} catch (DataUnavailable e) {
			// No system information, assume platform dump
		} catch (CorruptDataException e) {
			// an image that's corrupt, assume platform dump
		}

		long i;
		for (i = 0; i < numBytesToPrint; i += 1) {
			imagePointer = imagePointerBase.add(i);
			try {
				Byte byteValue = new Byte(imagePointer.getByteAt(0));
				// Bytes are signed, so negative values are shifted into 0 to 255 to index the
				// character tables; for example -1 becomes 255.
				asciiIndex = byteValue.byteValue();
				if (asciiIndex < 0) {
					asciiIndex += 256;
				}
				// toHexString works on the sign-extended int, so a negative byte yields eight
				// digits, which fixHexStringLength trims.
				rawHexString = Integer.toHexString(byteValue.intValue());
				fixedHexString = fixHexStringLength(rawHexString);
				hexText = fixedHexString;
				if (0 == i % 4) {
					hexText = " " + hexText;
				}

				// Every sixteenth byte starts a new line prefixed with its address and resets both
				// character columns.
				if (0 == i % 16) {
					hexText = "\n"
							+ Long.toHexString(imagePointer.getAddress()) + ":"
							+ hexText;
					// reset ascii characters from previous lines
					asciiChars = "  |";
					ebcdicChars = " |";
				}
				stringBuffer.append(hexText);
				asciiChars += "................................ !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~................................................................................................................................."
						.substring(asciiIndex, asciiIndex + 1);

				// The character column is appended after the sixteenth byte of each line.
				if (15 == (i % 16)) {
					if (0 != i) {
						asciiChars += "|";
						stringBuffer.append(asciiChars);
					}
				}
				if (is_zOSdump) {
					ebcdicChars += ".................................................................................................................................abcdefghi.......jklmnopqr........stuvwxyz.......................ABCDEFGHI.......JKLMNOPQR........STUVWXYZ......0123456789......"
							.substring(asciiIndex, asciiIndex + 1);
					if (15 == (i % 16)) {
						if (0 != i) {
							ebcdicChars += "|";
							stringBuffer.append(ebcdicChars);
						}
					}
				}
			} catch (MemoryAccessException e) {
				message = new String("Address not in memory - "
						+ "0x"
						+ Long.toHexString(imagePointer.getAddress()));
				break;
			} catch (CorruptDataException e) {
				message = new String("Dump data is corrupted- "
						+ "0x"
						+ Long.toHexString(imagePointer.getAddress()));
				break;
			}
		}

		// When the loop stops part way through a line, the last line's character columns are
		// padded to line up; for example, stopping at i = 20 leaves 12 bytes undisplayed, while a
		// full final line gives 16 and no padding.
		long undisplayedBytes = 16 - (i % 16);

		if (16 != undisplayedBytes) {
			stringBuffer.append(padSpace(undisplayedBytes, asciiChars));
			if (is_zOSdump) {
				for (int j = 0; j < undisplayedBytes; j++) {
					ebcdicChars = " " + ebcdicChars;
				}
				stringBuffer.append(" " + ebcdicChars);
			}
		}

		stringBuffer.append("\n");

		if (message != null) {
			stringBuffer.append(message);
		}

		out.println(new String(stringBuffer));
		// The values are stored even when reading stopped early, so they record what was asked
		// for, not what was shown.
		nctx.getProperties().put(CURRENT_MEM_ADDRESS,
				new Long(addressInDecimal));

		nctx.getProperties().put(CURRENT_NUM_BYTES_TO_PRINT,
				new Integer(numBytesToPrint));

	}

	private String padSpace(long undisplayedBytes, String asciiChars) {
		// Each missing byte would have taken two hex digits, and every four bytes one separator
		// space; 12 missing bytes give 24 + 3 = 27 spaces.
		for (int i = 0; i < 2 * undisplayedBytes + undisplayedBytes / 4; i++) {
			asciiChars = " " + asciiChars;
		}
		return asciiChars;
	}

	/**
	 * Maps toHexString output to two digits: "a" becomes "0a", and "ffffffff" becomes its last two
	 * characters, "ff".
	 */
	private String fixHexStringLength(String rawHexString) {
		int length = rawHexString.length();
		if (1 == length) {
			return "0" + rawHexString;
		} else if (2 == length) {
			return rawHexString;
		} else if (8 == length) {
			return rawHexString.substring(6, 8);
		} else {
			return "ERROR fixHexStringLength";
		}
	}

	@Override
	public void printHelp(PrintStream out) {
		out.println(HELP);
	}

	public void run(String command, String[] args, IContext context,
			PrintStream out, Format format) throws CommandException {
	}

}
