// Stand-in for a cash drawer device: a simulated JavaPOS 1.2 service, so that DrawerUtil runs
// without hardware. openDrawer opens it; it closes by itself a few seconds later, as a cashier
// pushing it shut. Each change fires a status event.

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.config.JposEntry;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;
import jpos.services.CashDrawerService12;
import jpos.services.EventCallbacks;

public class SimulatedCashDrawer implements CashDrawerService12, JposServiceInstanceFactory {

	private EventCallbacks callbacks = null;
	private boolean claimed = false;
	private boolean enabled = false;
	private volatile boolean drawerOpened = false;

	public JposServiceInstance createInstance(String logicalName, JposEntry entry) {
		return new SimulatedCashDrawer();
	}

	public void open(String logicalName, EventCallbacks cb) {
		callbacks = cb;
	}

	public void claim(int timeout) {
		claimed = true;
	}

	public void release() {
		enabled = false;
		claimed = false;
	}

	public void close() {
		release();
	}

	public void deleteInstance() {
	}

	public boolean getClaimed() {
		return claimed;
	}

	public boolean getDeviceEnabled() {
		return enabled;
	}

	public void setDeviceEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getDeviceServiceVersion() {
		return 1002000;
	}

	public int getState() {
		return callbacks == null ? JposConst.JPOS_S_CLOSED : JposConst.JPOS_S_IDLE;
	}

	public boolean getDrawerOpened() {
		return drawerOpened;
	}

	public void openDrawer() {
		setDrawerOpened(true);
		new Thread(() -> {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				return;
			}
			setDrawerOpened(false);
		}).start();
	}

	private void setDrawerOpened(boolean opened) {
		drawerOpened = opened;
		int status = opened ? CashDrawerConst.CASH_SUE_DRAWEROPEN : CashDrawerConst.CASH_SUE_DRAWERCLOSED;
		callbacks.fireStatusUpdateEvent(new StatusUpdateEvent(callbacks.getEventSource(), status));
	}

	// Not called by DrawerUtil.
	public boolean getCapStatus() {
		return true;
	}

	/**
	 * Returns at once in this stub, unlike a UnifiedPOS cash drawer service, which blocks until
	 * the drawer is closed.
	 */
	public void waitForDrawerClose(int timeout, int frequency, int duration, int delay) {
	}

	public String getCheckHealthText() {
		return "";
	}

	public String getDeviceServiceDescription() {
		return "";
	}

	public boolean getFreezeEvents() {
		return false;
	}

	/**
	 * The flag is ignored here, so events are never held back the way a UnifiedPOS service holds
	 * them while frozen.
	 */
	public void setFreezeEvents(boolean freezeEvents) {
	}

	public String getPhysicalDeviceDescription() {
		return "";
	}

	public String getPhysicalDeviceName() {
		return "";
	}

	public void checkHealth(int level) {
	}

	public void directIO(int command, int[] data, Object object) {
	}
}
