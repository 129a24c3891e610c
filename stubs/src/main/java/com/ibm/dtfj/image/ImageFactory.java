/* Stand-in of the dump-reading API (see ../README.md): opens a dump file as an Image. */
package com.ibm.dtfj.image;

import java.io.File;
import java.io.IOException;

public interface ImageFactory {
	Image getImage(File imageFile) throws IOException;

	Image getImage(File imageFile, File metadata) throws IOException;
}
