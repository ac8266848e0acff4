/*
 * Loads bundled polymer demo data and hands it to the application. The file name comes from the
 * configuration key PolymerDemoDataFileName, the serializing manager deserializes it, and the
 * result is fired to ctrl as an IMPORT_POLYMER_DEMO_DATA event.
 */
package de.cydaria.bioinf.sirius.ui.actions;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.hmvc.event.AppEvent;
import de.cydaria.bioinf.commons.hmvc.event.AppEventSupport;
import de.cydaria.bioinf.commons.ui.AbstractCustomAction;
import de.cydaria.bioinf.commons.ui.ErrorMessageDialog;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.AppEvents;
import de.cydaria.bioinf.sirius.ComponentManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

public class ImportPolyDemoData extends AbstractCustomAction {

	private AbstractAppCtrl ctrl;
	
	public ImportPolyDemoData(AbstractAppCtrl ctrl) {
		super("Polymer MS", KeyEvent.VK_P);
		this.ctrl = ctrl;
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
			Object demoData;
			try {
				String demoDataFileName = AbstractComponentManager.getConfiguration()
						.getString("PolymerDemoDataFileName");
				// The event fires only if deserializing returns without an IOException; on failure
				// the user sees an error dialog instead.
				demoData = ComponentManager.getSerializingManager().deserialize(demoDataFileName, false);
				// event 55: add the loaded data
				AppEventSupport.fireEvent(ctrl, new AppEvent(this, AppEvents.IMPORT_POLYMER_DEMO_DATA, demoData));
			} catch (IOException e) {
				ErrorMessageDialog.showError(
						"Failed to import resource polymer_demo_data.xml", e);
			}
	}
	
}
