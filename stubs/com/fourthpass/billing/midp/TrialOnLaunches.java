/*
 * Stand-in for the outside trial SDK com.fourthpass.billing.midp.TrialOnLaunches, which no
 * registry serves. It holds only the members the game calls. The trial expires after a number
 * of launches; nothing here buys, unlocks or resets it.
 */
package com.fourthpass.billing.midp;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches {
    /** Launches allowed; the JAD property Trial-Launches may lower it, never raise it. */
    private static final int LAUNCHES = 10;

    private static boolean checked;

    /**
     * Counts this launch and saves the count, then answers true when the trial has expired:
     * the count passed the limit, or the store could not be used.
     */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        int limit = LAUNCHES;
        try {
            int jad = Integer.parseInt(midlet.getAppProperty("Trial-Launches").trim());
            if (jad < limit) {
                limit = jad;
            }
        } catch (Exception e) {
        }
        boolean expired = true;
        try {
            RecordStore rs = RecordStore.openRecordStore("trialOnLaunches", true);
            try {
                int count = 0;
                if (rs.getNumRecords() > 0) {
                    byte[] b = rs.getRecord(1);
                    count = (b[0] & 0xff) << 8 | b[1] & 0xff;
                }
                if (count < 0xffff) {
                    count++;
                }
                byte[] b = { (byte) (count >> 8), (byte) count };
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, b, 0, 2);
                } else {
                    rs.addRecord(b, 0, 2);
                }
                expired = count > limit;
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            expired = true;
        }
        if (expired) {
            Display.getDisplay(midlet).setCurrent(new Alert("Trial", "The trial has ended.", null,
                    AlertType.INFO));
        }
        return expired;
    }

    /** Marks that this run was checked. */
    public static void setIsCheckedExpiration() {
        checked = true;
    }
}
