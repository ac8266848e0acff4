/*
 * A DockView that applies the settings of a CustomDockKey when it is constructed. It may swap in a
 * supplied title bar and hide the title bar, and it always replaces the border with an empty one.
 * During drag and drop it rejects a dockable whose dock group is incompatible with this view's
 * group; otherwise the library's own drop scanning decides.
 */
package de.cydaria.bioinf.sirius.ui.docking;

import com.vlsolutions.swing.docking.DockGroup;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.DockView;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.event.DockDragEvent;
import com.vlsolutions.swing.docking.event.DockDropEvent;
import com.vlsolutions.swing.docking.event.DockEvent;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;

public class CustomDockView extends DockView{

    public CustomDockView() {
        super();
    }

    public CustomDockView(Dockable dockable) {
        this(dockable, true);
    }

    public CustomDockView(Dockable dockable, boolean canCollapse) {
        super(dockable, canCollapse);

        DockKey dockKey = getDockable().getDockKey();
        if (dockKey instanceof CustomDockKey) {
            CustomDockKey customKey = (CustomDockKey)dockKey;
            if (customKey.getTitlebar() != null) {
                // The existing title bar is removed before the replacement is added, so the NORTH
                // slot of the BorderLayout holds only one bar.
                this.remove(title);
                title = customKey.getTitlebar();
                this.add(title, BorderLayout.NORTH);
            }
            // This runs even without a replacement bar, so setShowTitleBar(false) also hides the
            // default bar; the data desktop key uses this.
            title.setVisible(customKey.isShowTitleBar());
        }
        this.setBorder(BorderFactory.createEmptyBorder());
    }

    @Override
    protected void scanDrop(DockEvent evt, boolean drop) {
        DockGroup thisGroup = this.getDockable().getDockKey().getDockGroup();
        DockGroup fromGroup = evt.getDragSource().getDockable().getDockKey().getDockGroup();

        // If either side has no dock group, the check is skipped and the superclass decides.
        if (thisGroup != null && fromGroup != null && !thisGroup.isCompatibleGroup(fromGroup)) {
            // Drag events and drop events are rejected through different calls, so the event is
            // cast according to the drop flag.
            if (!drop) ((DockDragEvent)evt).rejectDrag();
            else ((DockDropEvent)evt).rejectDrop();
            return;
        }

        super.scanDrop(evt, drop);
    }
}
