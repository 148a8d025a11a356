/*
 * Runs a background loop that links a JavaPOS cash drawer to two files: it polls a command file
 * for OPEN or SHUTDOWN requests and writes the drawer state as "1" (open) or "0" (closed) to a
 * status file. main starts a thread whose run() must call initDrawer first, because readCommand,
 * openDrawer, shutDown and writeStatus(null) all use the device opened there. Drawer status events
 * also rewrite the status file, so it is written both by the one-second poll and by the event
 * callback.
 */
package com.ixnevo.poss.jpos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import jpos.CashDrawer;
import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

public class DrawerUtil implements Runnable, StatusUpdateListener {

	static Thread myThread;
	public static String STATUS_OUTFILE = "/opt/ibm/javapos/.drawerStatus";
	public static String STATUS_CMDFILE = "/opt/ibm/javapos/.drawerCommand";
	public static String DEFAULT_DRAWER_LOGICAL_NAME = "CashDrawerDefault";
	public static String CHECK_STATUS_ARG = "-c";
	public static String OPEN_DRAWER_ARG = "-o";
	public static String DRAWER_OPEN = "1";
	public static String DRAWER_CLOSED = "0";
	public static String OPEN_CMD_STR = "OPEN";
	public static String SHUTDOWN_CMD_STR = "SHUTDOWN";
	private CashDrawer cd = null;
	
	public void initDrawer() throws JposException  {
		cd = new CashDrawer();
		cd.open(DEFAULT_DRAWER_LOGICAL_NAME);
		// Waits up to 1000 ms for exclusive access. Writing closed at the end gives the status
		// file a value before the first poll.
		cd.claim(1000);
		cd.addStatusUpdateListener(this);
		cd.setDeviceEnabled(true);
		writeStatus(DRAWER_CLOSED);
	}
	
	public void shutDown() {
		try {
			cd.removeStatusUpdateListener(this);
			cd.close();
		} catch (JposException jpe) {
			jpe.printStackTrace();
		}
	}
	
	/**
	 * A non-null status is written as given, while null asks the device. Opening with append false
	 * truncates the file, so it holds only the latest value.
	 */
	public void writeStatus(String status) {
		System.out.println("Checking for status...");
		File statusFile = new File(STATUS_OUTFILE);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(statusFile, false);
			byte[] myBytes = null;
			if (status != null) {
				myBytes = status.getBytes();
			} else if (cd.getDrawerOpened()) {
				System.out.println("Drawer is open...");
				myBytes = DRAWER_OPEN.getBytes();
			} else {
				myBytes = DRAWER_CLOSED.getBytes();
			}
			out.write(myBytes);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}
	
	/**
	 * Only the first line counts and it is matched case-insensitively, so "open" also works. Any
	 * other text is ignored. The finally block deletes the file in every case, so each command is
	 * handled once.
	 */
	public void readCommand() {
		File cmdFile = new File(STATUS_CMDFILE);
		if (!cmdFile.exists()) {
			return;
		}
		
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(STATUS_CMDFILE));
			String sCurrentLine = null;
			if ((sCurrentLine = br.readLine()) != null) {
				if (OPEN_CMD_STR.equalsIgnoreCase(sCurrentLine)) {
					System.out.println("Opening drawer...");
					openDrawer();
				} else if (SHUTDOWN_CMD_STR.equalsIgnoreCase(sCurrentLine)) {
					System.out.println("Shutting down...");
					// Deleted here too, because System.exit stops the method before its finally
					// block can delete the file.
					cmdFile.delete();
					shutDown();
					System.exit(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (!cmdFile.delete()) {
					System.out.print("Failed to delete the file");
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}
	
	public void openDrawer() throws JposException {
		// Does nothing if the device already reports the drawer open.
		if (!cd.getDrawerOpened()) {
			cd.openDrawer();
		}
	}
	
	/**
	 * Only drawer open and closed events write the status file. Power and other codes are only
	 * logged.
	 */
	public void statusUpdateOccurred(StatusUpdateEvent e) {
		int status = e.getStatus();
		String statusMsg = "StatusUpdateOccurred = ";
		switch (status) {
			case JposConst.JPOS_SUE_POWER_ONLINE:
				statusMsg += "JPOS_SUE_POWER_ONLINE";
				break;
			case JposConst.JPOS_SUE_POWER_OFFLINE:
				statusMsg += "JPOS_SUE_POWER_OFFLINE";
				break;
			case JposConst.JPOS_SUE_POWER_OFF_OFFLINE:
				statusMsg += "JPOS_SUE_POWER_OFF_OFFLINE";
				break;
			case CashDrawerConst.CASH_SUE_DRAWEROPEN:
				statusMsg += "CASH_SUE_DRAWEROPEN";
				writeStatus(DRAWER_OPEN);
				break;
			case CashDrawerConst.CASH_SUE_DRAWERCLOSED:
				statusMsg += "CASH_SUE_DRAWERCLOSED";
				writeStatus(DRAWER_CLOSED);
				break;
			default:
				statusMsg += status;
				break;
		}
		
		System.out.println(statusMsg);
	}
	
	public static void main(String[] args) {
		System.out.println("Initializing drawer utility...");
		DrawerUtil dUtil = new DrawerUtil();
		myThread = new Thread(dUtil);
		myThread.start();
	}

	@Override
	public void run() {
		try {
			initDrawer();
		} catch (JposException e1) {
			e1.printStackTrace();
			// Without a claimed device the loop cannot work, so the process ends.
			System.exit(0);
		}
		
        while (true) {
        	// An exception is printed and the loop goes on, so one failed read or write does not
        	// stop polling.
        	try {
	        	readCommand();
				writeStatus(null);
				Thread.sleep(1000);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
	}
	
}
