/*
 * Builds the program's single Swing window and sends each button to a helper object. SyvaTix,
 * AdminDialog, AdminScript and MotionPanel make calls over the qimessaging session, and Installer
 * works with the typed IP and FTP password. The helpers are built with this frame and use its
 * public fields both ways: they read the combo boxes and write results into the text fields and
 * areas. A session exists only after 接続 is pressed, and each robot button passes whatever session
 * is current at the moment of the click. Every button first echoes its label to the console, then
 * runs its job on the Swing event thread.
 */
package lorvevel;

import com.aldebaran.qimessaging.Session;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import adminDialog.AdminDialog;
import installer.Installer;
import motion.MotionPanel;
import syroNia.AdminScript;
import syvaTix.SyvaTix;

/**
 * メインウィンドウ。ロボットに接続し、各クラスの操作をタブごとのボタンから呼ぶ。
 */
public class LorveVelMain extends JFrame {

    public JTextField robotNameField = new JTextField(20);
    public JTextField robotVersionField = new JTextField(20);
    public JTextField timeZoneField = new JTextField(20);
    public JTextField memorySizeField = new JTextField(20);
    public JTextField batteryLevelField = new JTextField(20);
    public JTextField motionCommandField = new JTextField(20);
    public JTextArea diskFreeArea = new JTextArea(8, 40);
    public JTextArea scriptArea = new JTextArea(20, 60);
    public JComboBox<String> scriptListCombox = new JComboBox<>();
    // 先頭の数字だけを MotionPanel が読む。距離は cm、回転は度。
    public JComboBox<String> distanceComboBox = new JComboBox<>(new String[]{"10 cm", "20 cm", "50 cm", "100 cm"});
    public JComboBox<String> rotationComboBox = new JComboBox<>(new String[]{"15 度", "30 度", "45 度", "90 度", "180 度"});
    public JLabel autoStatusLabel = new JLabel("-");
    /**
     * Null until the first 接続 click. Each click replaces it with a new Session, so after a failed
     * attempt it holds one that never connected.
     */
    public Session session;
    /**
     * Cleared at the start of each connect() and set only after the connection Future's get()
     * returns without throwing.
     */
    public boolean connected = false;
    // Network のコンストラクタが commandBufferSize を読むので最初に作る。
    public Installer inst = new Installer(this);

    JTextField ipField = new JTextField(12);
    JPasswordField passwordField = new JPasswordField(10);
    JTextField wordsField = new JTextField(20);
    JTextArea consoleArea = new JTextArea(8, 60);
    /**
     * Field initialisers run in textual order, so these helpers receive a frame whose fields above
     * already exist. The constructor body, which builds the layout, has not run yet at that point.
     */
    SyvaTix syvaTix = new SyvaTix(this);
    AdminDialog adminDialog = new AdminDialog(this);
    AdminScript adminScript = new AdminScript(this);
    MotionPanel motionPanel = new MotionPanel(this);

    public LorveVelMain() {
        super("LorveVel");

        JPanel connection = new JPanel(new FlowLayout(FlowLayout.LEFT));
        connection.add(new JLabel("ロボットのIP"));
        connection.add(ipField);
        button(connection, "接続", this::connect);
        connection.add(new JLabel("FTPパスワード"));
        connection.add(passwordField);

        // システム
        JPanel fields = new JPanel(new GridLayout(0, 2));
        row(fields, "ロボット名", robotNameField);
        row(fields, "バージョン", robotVersionField);
        row(fields, "タイムゾーン", timeZoneField);
        row(fields, "メモリ (空き/全体)", memorySizeField);
        row(fields, "バッテリー", batteryLevelField);
        JPanel systemButtons = new JPanel();
        // The lambdas read session when the button is pressed, not when it is built, so they use
        // the session made by the latest 接続.
        button(systemButtons, "ステータス取得", () -> syvaTix.showStatus(session));
        button(systemButtons, "レスト", () -> syvaTix.rest(session));
        button(systemButtons, "ウェイクアップ", () -> syvaTix.wakeUp(session));
        button(systemButtons, "シャットダウン", () -> syvaTix.shutDown(session));
        button(systemButtons, "リブート", () -> syvaTix.reboot(session));
        JPanel system = new JPanel(new BorderLayout());
        system.add(fields, BorderLayout.NORTH);
        system.add(new JScrollPane(diskFreeArea), BorderLayout.CENTER);
        system.add(systemButtons, BorderLayout.SOUTH);

        // ダイアログ
        JPanel dialog = new JPanel(new FlowLayout(FlowLayout.LEFT));
        button(dialog, "ダイアログ開始", () -> adminDialog.startDialog(session));
        button(dialog, "ダイアログ停止", () -> adminDialog.stopDialog(session));
        dialog.add(new JLabel("入力単語"));
        dialog.add(wordsField);
        button(dialog, "強制入力", () -> adminDialog.forceInput(session, wordsField.getText()));
        button(dialog, "強制出力", () -> adminDialog.forceOutput(session));
        button(dialog, "インターフェースバージョン", () -> adminDialog.getVersion(session));

        // スクリプト
        JPanel scriptButtons = new JPanel();
        button(scriptButtons, "トピック一覧", () -> adminScript.getScriptList(session));
        scriptButtons.add(scriptListCombox);
        button(scriptButtons, "トピック表示", () -> adminScript.showScript(session));
        button(scriptButtons, "設定表示", () -> adminScript.showConfig(session));
        button(scriptButtons, "コピー", () -> adminScript.copyScript());
        button(scriptButtons, "保存", () -> adminScript.saveScript(session));
        JPanel script = new JPanel(new BorderLayout());
        script.add(scriptButtons, BorderLayout.NORTH);
        script.add(new JScrollPane(scriptArea), BorderLayout.CENTER);

        // モーション
        motionPanel.setPreferredSize(new Dimension(500, 520));
        JPanel motionControls = new JPanel(new GridLayout(0, 1));
        motionControls.add(new JLabel("距離"));
        motionControls.add(distanceComboBox);
        motionControls.add(new JLabel("回転"));
        motionControls.add(rotationComboBox);
        motionControls.add(motionCommandField);
        button(motionControls, "停止", () -> motionPanel.stopMotion(session));
        button(motionControls, "自動モーション ON", () -> motionPanel.setAutoStatus(session, "on"));
        button(motionControls, "自動モーション OFF", () -> motionPanel.setAutoStatus(session, "off"));
        motionControls.add(autoStatusLabel);
        JPanel motionSide = new JPanel(new BorderLayout());
        motionSide.add(motionControls, BorderLayout.NORTH);
        JPanel motion = new JPanel(new BorderLayout());
        motion.add(motionPanel, BorderLayout.CENTER);
        motion.add(motionSide, BorderLayout.EAST);

        // インストール
        JPanel install = new JPanel(new FlowLayout(FlowLayout.LEFT));
        install.add(new JLabel("ロボットのIPとFTPパスワードを使います。"));
        // The IP is trimmed and the password turned from char[] into a String. The boolean result
        // picks the message, which follows the label line that button() already wrote: for example
        // インストール, then インストールに失敗しました。
        button(install, "インストール", () -> console(inst.installIbotSetting(ipField.getText().trim(),
                new String(passwordField.getPassword())) ? "インストールしました。\n" : "インストールに失敗しました。\n"));
        button(install, "削除", () -> console(inst.removeIbotSetting(ipField.getText().trim(),
                new String(passwordField.getPassword())) ? "削除しました。\n" : "削除に失敗しました。\n"));

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("システム", system);
        tabs.addTab("ダイアログ", dialog);
        tabs.addTab("スクリプト", script);
        tabs.addTab("モーション", motion);
        tabs.addTab("インストール", install);

        // Read-only for the user; console() can still add text because append ignores the editable
        // flag.
        consoleArea.setEditable(false);
        add(connection, BorderLayout.NORTH);
        add(tabs, BorderLayout.CENTER);
        add(new JScrollPane(consoleArea), BorderLayout.SOUTH);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        pack();
    }

    public static void main(String[] args) {
        // Builds and shows the window on the Swing event thread, as Swing components require.
        SwingUtilities.invokeLater(() -> new LorveVelMain().setVisible(true));
    }

    /**
     * コンソールにテキストを追加する。
     */
    public void console(String text) {
        consoleArea.append(text);
    }

    void connect() {
        connected = false;
        try {
            session = new Session();
            session.connect("tcp://" + ipField.getText().trim() + ":9559").get();
            connected = true;
            console("ロボットに接続しました。\n");
        } catch (Exception ex) {
            Logger.getLogger(LorveVelMain.class.getName()).log(Level.SEVERE, null, ex);
            console("ロボットに接続できませんでした。" + ex + "\n");
        }
    }

    /**
     * Every click writes the label and a newline to the console before the job runs, so the
     * console lists presses in order. Nothing here catches an exception thrown by the job.
     */
    void button(JComponent panel, String label, Runnable job) {
        JButton button = new JButton(label);
        button.addActionListener(e -> {
            console(label + "\n");
            job.run();
        });
        panel.add(button);
    }

    void row(JPanel panel, String label, JComponent field) {
        panel.add(new JLabel(label));
        panel.add(field);
    }
}
