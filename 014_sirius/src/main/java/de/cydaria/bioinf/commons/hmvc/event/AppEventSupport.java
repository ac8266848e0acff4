package de.cydaria.bioinf.commons.hmvc.event;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Delivers application events to a controller. Delivery is synchronous and re-entrant: a
 * controller may fire further events while it handles one.
 */
public final class AppEventSupport {

    private static final Log log = LogFactory.getLog(AppEventSupport.class);

    private AppEventSupport() {
    }

    /**
     * Hands the event to the controller; a veto is logged. Without a controller the event is
     * dropped with a warning.
     */
    public static void fireEvent(AbstractAppCtrl ctrl, AppEvent event) {
        if (ctrl == null) {
            log.warn("No controller to handle " + event);
            return;
        }
        try {
            ctrl.handleAppEvent(event);
        } catch (VetoedException e) {
            log.info("Event " + event + " was vetoed: " + e.getMessage());
        }
    }
}
