/*
 * Reads and edits dialogue topics held by the robot's "WSIbot" service through a qimessaging
 * Session, showing them in the main window's combo box and text area. getScriptList must run
 * first, because it builds the shared model whose selection names the topic that showScript
 * fetches and saveScript writes back. showConfig reuses the same text area for the service's
 * configuration. Every remote call blocks on Future.get, and any exception is logged at SEVERE and
 * not rethrown.
 */
package syroNia;

import com.aldebaran.qimessaging.Future;
import com.aldebaran.qimessaging.Session;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;

import lorvevel.LorveVelMain;

public class AdminScript {

    LorveVelMain main;
    /**
     * Null until getScriptList succeeds; before that, showScript and saveScript hit a
     * NullPointerException inside their try, which is only logged.
     */
    DefaultComboBoxModel model;

    public AdminScript(LorveVelMain main) {
        this.main = main;
    }

    public void getScriptList(Session session) {
        try {
            com.aldebaran.qimessaging.Object control = session.service("WSIbot");
            Future<String> list = control.call("getTopicList");
            // The service returns one comma-separated string, so "a, b" becomes the entries "a"
            // and " b", with the leading space kept.
            String[] topics = list.get().split(",");
            model = new DefaultComboBoxModel(topics);
            main.scriptListCombox.setModel(model);
        } catch (Exception ex) {
            Logger.getLogger(AdminScript.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void showScript(Session session) {
        try {
            String topicFile = (String) model.getSelectedItem();

            com.aldebaran.qimessaging.Object control = session.service("WSIbot");
            Future<String> text = control.call("getTopic",topicFile);
            // Replaces the whole area text, so unsaved edits to the previously shown topic are
            // lost.
            main.scriptArea.setText(text.get());
        } catch (Exception ex) {
            Logger.getLogger(AdminScript.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void showConfig(Session session) {
        try {
            com.aldebaran.qimessaging.Object control = session.service("WSIbot");
            Future<String> conf = control.call("getConf");
            main.scriptArea.setText(conf.get());
        } catch (Exception ex) {
            Logger.getLogger(AdminScript.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void copyScript() {
            main.scriptArea.copy();
    }

    public void saveScript(Session session){
        try {
            String topicFile = (String) model.getSelectedItem();

            com.aldebaran.qimessaging.Object control = session.service("WSIbot");
            // Waiting on get makes a remote failure surface here, where it is logged.
            control.call("setTopic", topicFile, main.scriptArea.getText()).get();
        } catch (Exception ex) {
            Logger.getLogger(AdminScript.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
