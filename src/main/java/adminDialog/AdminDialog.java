package adminDialog;

import com.aldebaran.qimessaging.Future;
import com.aldebaran.qimessaging.Session;

import java.util.logging.Level;
import java.util.logging.Logger;

import lorvevel.LorveVelMain;

/**
 * Dialog管理クラス
 */
public class AdminDialog {

    /**
     * Only getVersion uses this, to write into robotVersionField.
     */
    LorveVelMain main;

    /**
     * コンストラクター
     * @param main LorveVelMainインスタンス
     */
    public AdminDialog(LorveVelMain main) {
        this.main = main;
    }

    /**
     * Dialogを開始する
     * @param session Session インスタンス
     */
    public void startDialog(Session session) {
        try {
            // The service is looked up on every call. Any failure, including a missing service, is
            // only logged, and the caller is not told.
            com.aldebaran.qimessaging.Object control = session.service("WSIbot");
            control.call("startDialog", "All");
        } catch (Exception ex) {
            Logger.getLogger(AdminDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Dialogを停止する
     * @param session Sessionインスタンス
     */
    public void stopDialog(Session session) {
        try {
            com.aldebaran.qimessaging.Object control = session.service("WSIbot");
            control.call("stopDialog", "All");
        } catch (Exception ex) {
            Logger.getLogger(AdminDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * ForceInputを呼ぶ
     * @param session Sessionインスタンス
     * @param words 入力単語
     */
    public void forceInput(Session session, String words) {
        try {
            com.aldebaran.qimessaging.Object control = session.service("WSIbot");
            control.call("forceInput", words);
        } catch (Exception ex) {
            Logger.getLogger(AdminDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * ForceOutputを呼ぶ
     * @param session Sessionインスタンス
     */
    public void forceOutput(Session session) {
        try {
            com.aldebaran.qimessaging.Object control = session.service("WSIbot");
            control.call("forceOutput");
        } catch (Exception ex) {
            Logger.getLogger(AdminDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * インターフェースバージョンを取得する
     * @param session Sessionインスタンス
     */
    public void getVersion(Session session) {
        try {
            com.aldebaran.qimessaging.Object control = session.service("WSControl");
            // get() blocks until the robot answers. The result goes into the same field that
            // SyvaTix.showStatus fills with the system version, so whichever call runs later
            // wins.
            Future<String> version = control.call("getVersion");
            main.robotVersionField.setText(version.get());
        } catch (Exception ex) {
            Logger.getLogger(AdminDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
