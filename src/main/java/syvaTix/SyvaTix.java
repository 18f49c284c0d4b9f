/*
 * Reads robot status from the ALSystem and WSControl services over a qimessaging Session and fills
 * fields of the main window. It also sends rest, wakeup, shutdown and reboot requests, asking for
 * confirmation before the last two. Each status value is fetched in turn with a blocking
 * Future.get. Any exception is logged and stops the remaining updates, so fields after the failing
 * call keep their old text.
 */
package syvaTix;

import com.aldebaran.qimessaging.Future;
import com.aldebaran.qimessaging.Session;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import lorvevel.LorveVelMain;

public class SyvaTix {

    LorveVelMain main;

    public SyvaTix(LorveVelMain main) {
        this.main = main;
    }

    public void showStatus(Session session) {
        try {
            com.aldebaran.qimessaging.Object system = session.service("ALSystem");
            Future<String> name = system.call("robotName");
            main.robotNameField.setText(name.get());
            Future<String> version = system.call("systemVersion");
            main.robotVersionField.setText(version.get());
            Future<String> time = system.call("timezone");
            main.timeZoneField.setText(time.get());
            Future<Integer> free = system.call("freeMemory");
            Future<Integer> total = system.call("totalMemory");
            // Shown as "free/total", for example "120/512".
            main.memorySizeField.setText(free.get() + "/" + total.get());
            Future<ArrayList<Object>> disk = system.call("diskFree", true);
            String line = "";
            // Each entry's text is split on commas, and '/', '(' and ')' are removed from every
            // term, so "(sda, x, 100, 40)" becomes "sda size: 40/100". An entry with fewer than
            // four terms throws, and the disk area and battery are then left unchanged.
            for (Object obj : disk.get()) {
                String term = obj.toString();
                String[] terms = term.split(",");
                for (int i = 0; i < terms.length; i++) {
                    terms[i] = terms[i].replaceAll("[/(/)]", "");
                    terms[i] = terms[i].trim();
                }
                // Entries whose fourth term is "0" are left out.
                if (terms[3].compareToIgnoreCase("0") != 0) {
                    line += terms[0].trim() + " size: " + terms[3].trim() + "/" + terms[2].trim() + "\n";
                }
            }
            main.diskFreeArea.setText(line);

            com.aldebaran.qimessaging.Object control = session.service("WSControl");
            Future<Integer> battery = control.call("getBatteryCharge");
            main.batteryLevelField.setText(String.valueOf(battery.get()));

        } catch (Exception ex) {
            Logger.getLogger(SyvaTix.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The returned Future is not read, so the method returns without waiting for the robot.
     */
    public void rest(Session session) {
        try {
            com.aldebaran.qimessaging.Object control = session.service("WSControl");
            control.call("rest");
        } catch (Exception ex) {
            Logger.getLogger(SyvaTix.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void wakeUp(Session session) {
        try {
            com.aldebaran.qimessaging.Object control = session.service("WSControl");
            control.call("wakeup");
        } catch (Exception ex) {
            Logger.getLogger(SyvaTix.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void shutDown(Session session) {
        int ret = JOptionPane.showConfirmDialog(main,
                "ロボットを停止させますがいいですか？", "ロボットの停止", JOptionPane.OK_CANCEL_OPTION);
        // Cancel or closing the dialog sends nothing to the robot.
        if (ret == JOptionPane.OK_OPTION) {
            try {
                com.aldebaran.qimessaging.Object system = session.service("ALSystem");
                system.call("shutdown");
            } catch (Exception ex) {
                Logger.getLogger(SyvaTix.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public void reboot(Session session) {
        int ret = JOptionPane.showConfirmDialog(main,
                "ロボットをリブートさせますがいいですか？", "ロボットのリブート", JOptionPane.OK_CANCEL_OPTION);
        if (ret == JOptionPane.OK_OPTION) {
            try {
                com.aldebaran.qimessaging.Object system = session.service("ALSystem");
                system.call("reboot");
            } catch (Exception ex) {
                Logger.getLogger(SyvaTix.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

}
