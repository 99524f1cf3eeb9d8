/*
 * Stand-in for the sDrop library's DropEvent (sojamo.drop): one dropped file, as SDrop hands it
 * to the sketch.
 */
package sojamo.drop;

import java.io.File;

public class DropEvent {

	private static final String[] imageExtensions = { ".gif", ".jpg", ".jpeg", ".png", ".tga", ".tif", ".tiff" };

	private File file;

	public DropEvent(File file) {
		this.file = file;
	}

	public boolean isFile() {
		return file.isFile();
	}

	public String filePath() {
		return file.getAbsolutePath();
	}

	public boolean isImage() {
		String name = file.getName().toLowerCase();
		for( String extension: imageExtensions ) {
			if( name.endsWith(extension) ) return true;
		}
		return false;
	}
}
