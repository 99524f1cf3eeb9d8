/*
 * Stand-in for the sDrop library (sojamo.drop), which no registry serves: makes the sketch's
 * window a drop target and hands each dropped file to the sketch's dropEvent(DropEvent), in the
 * order dropped.
 */
package sojamo.drop;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import processing.core.PApplet;

public class SDrop extends DropTargetAdapter {

	private PApplet parent;

	public SDrop(PApplet parent) {
		this.parent = parent;
		new DropTarget(parent, DnDConstants.ACTION_COPY, this, true);
	}

	public void drop(DropTargetDropEvent event) {
		event.acceptDrop(DnDConstants.ACTION_COPY);
		try {
			List files = (List) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			Method method = parent.getClass().getMethod("dropEvent", DropEvent.class);
			for( Object file: files ) method.invoke(parent, new DropEvent((File) file));
			event.dropComplete(true);
		} catch( Exception e ) {
			e.printStackTrace();
			event.dropComplete(false);
		}
	}
}
