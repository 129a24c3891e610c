/*
 * Opens a dump file as a DTFJ Image. Files that pass SDFFDump's jar check are read as SDFF dumps,
 * and all others as SVC dumps. A reader's format, corruption or missing-class failure is rethrown
 * as an IOException with the original as its cause. The resulting proxy then gets its structure
 * definitions, either built into a temporary XML file named after the image or loaded from a
 * supplied metadata file.
 */
package com.ibm.dtfj.image.sov;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.sov.image.ImageProxy;
import com.ibm.dtfj.sov.image.ImageProxyImpl;
import com.ibm.dtfj.sov.image.UnsupportedFormatException;
import com.ibm.dtfj.sov.sdffReader.SDFFDump;
import com.ibm.dtfj.sov.svcReader.SvcImageImpl;
import com.ibm.dtfj.sov.utils.TempFile;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.imageio.stream.ImageInputStream;

public class ImageFactory implements com.ibm.dtfj.image.ImageFactory {

		/**
		 * Static and shared by all factories, so once set, later getDTFJModificationLevel calls
		 * skip the Class.forName lookup.
		 */
		static Class cachedClass = null; // cached ImageFactory interface class
	
	public Image getImage(File imageFile, File meta) throws IOException {
		ImageProxy baseImage = null;
		String imageName = imageFile.getName();
		// The jar check alone picks the reader, so an SDFF parse failure is reported and no SVC
		// reader is tried.
		if(SDFFDump.looksLikeAJarFile(imageFile)) {
			try {
				baseImage = new SDFFDump(imageFile);
			} catch (UnsupportedFormatException ufe) {
				IOException e = new IOException("Could not open jar file as SDFF file.");
				e.initCause(ufe);
				throw e;
			} catch (CorruptDataException cde) {
				IOException e = new IOException("Corrupt data in " + imageFile);
				e.initCause(cde);
				throw e;
			}
		} else {
			try {
			baseImage = new SvcImageImpl(imageFile);
			} catch (NoClassDefFoundError ncdfe) {
				IOException e = new IOException("Unable to instantiate com.ibm.dtfj.sov.svcReader.SvcImageImpl. Probably missing dumpfmt.jar from classpath.");
				e.initCause(ncdfe);
				throw e;
			} catch  (UnsupportedFormatException ufe) {
				IOException e = new IOException("Unable to open file as SVC dump.");
				e.initCause(ufe);
				throw e;
			}
		}
		
		// Both readers are cast to ImageProxyImpl, so any reader added here must extend it or a
		// ClassCastException follows.
		if (meta == null) {
			File outFile = new TempFile(imageName + ".xml");
			((ImageProxyImpl)baseImage).initStructures(outFile);
		} else {
			((ImageProxyImpl)baseImage).loadExternalStructures(meta);
		}
		
		return baseImage;
	}

	/**
	 * Passing null for meta makes the two-argument overload generate the structure file instead of
	 * loading one.
	 */
	public Image getImage(File imageFile) throws IOException {
		return getImage(imageFile,null);
	}
	
	public Image getImage(ImageInputStream stream, URI locator)
			throws IOException {
		return null;
	}

	public Image getImage(ImageInputStream stream, ImageInputStream meta, URI locator)
			throws IOException {
		return null;
	}

	public Image[] getImagesFromArchive(File file, boolean discoverSubArchives)
			throws IOException {
		return null;
	}

	public int getDTFJMajorVersion() {
		return 1;
	}

	public int getDTFJMinorVersion() {
		return 11;
	}

	public int getDTFJModificationLevel() {
		int modLevel = 0;
		try {
			Class ImageFactoryClass = cachedClass;
			if(ImageFactoryClass==null) {
				try {
					ImageFactoryClass = Class.forName("com.ibm.dtfj.image.ImageFactory");
				} catch (ClassNotFoundException cnfe) {
					// Rethrown as an unchecked error, so it is not absorbed by the
					// NumberFormatException handler below.
					throw new NoClassDefFoundError(cnfe.getMessage());
				}
				cachedClass=ImageFactoryClass;
			}
			// return the build number of dtfj
			String versionString = ImageFactoryClass.getPackage().getImplementationVersion();
			// An implementation version of "42" yields 42, while a null or non-numeric version
			// makes parseInt throw and the level becomes -1.
			modLevel = Integer.parseInt(versionString);
		} catch(NumberFormatException e) {
			modLevel = -1;
		}
		return modLevel;
	}
}
