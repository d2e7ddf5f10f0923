/*
 * Stand-in for a billing service's launch-count trial, which no registry serves. It answers
 * unpaid: every launch is counted in a record store, and past LAUNCHES launches it reports the
 * trial expired. Nothing here marks the game bought.
 */
package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches {

    public static final int LAUNCHES = 20;

    public static boolean expirationOnLaunches(MIDlet midlet) {
        try {
            RecordStore launches = RecordStore.openRecordStore("trial", true);
            launches.addRecord(new byte[0], 0, 0);
            int count = launches.getNumRecords();
            launches.closeRecordStore();
            return count > LAUNCHES;
        } catch (Exception e) {
            // A launch that cannot be counted counts as expired.
            return true;
        }
    }

    public static void setIsCheckedExpiration() {
    }
}
