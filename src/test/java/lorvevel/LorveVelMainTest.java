package lorvevel;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.filesystem.FileEntry;

import robot.StandInRobot;

/**
 * 各ジョブをメインウィンドウのボタンから、スタンドインロボットに対して実行する。
 */
class LorveVelMainTest {

    static final String INI = StandInRobot.HOME + "/naoqi/preferences/autoload.ini";
    static StandInRobot robot;
    static LorveVelMain main;
    static Path topics;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        topics = dir;
        Files.writeString(dir.resolve("greeting.top"), "topic: ~greeting()\nu:(こんにちは) こんにちは\n");
        Files.writeString(dir.resolve("weather.top"), "topic: ~weather()\nu:(天気) 晴れです\n");
        Files.writeString(dir.resolve("dialog.conf"), "language=Japanese\n");
        robot = StandInRobot.start(dir, "secret");
        main = new LorveVelMain();
        // Module files are written at their plain names, relative to the working directory, each
        // holding "module " plus its name.
        for (String module : main.inst.modules) {
            Files.writeString(Path.of(module), "module " + module);
        }
        main.ipField.setText("127.0.0.1");
        main.passwordField.setText("secret");
        click("接続");
    }

    /**
     * Searches depth-first in the order components were added, through every nested container,
     * including tabs that are not selected. Returns the first button whose text equals label, or
     * null, in which case click() fails with a NullPointerException.
     */
    static JButton find(Container container, String label) {
        for (Component c : container.getComponents()) {
            JButton found = c instanceof JButton && label.equals(((JButton) c).getText()) ? (JButton) c
                    : c instanceof Container ? find((Container) c, label) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * invokeAndWait returns only after the action listener finishes on the event thread, so the
     * next assertion sees the press's effects.
     */
    static void click(String label) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(main.getContentPane(), label).doClick(0));
    }

    /** ボタンを押し、出た確認ダイアログに option で答える。 */
    static void confirm(String label, int option) throws Exception {
        // A modal dialog keeps doClick from returning until it is answered, so the press goes
        // through invokeLater. Meanwhile this thread polls every 50 ms for a showing JDialog,
        // takes its first content component as the JOptionPane and sets option, which closes it.
        // The loop ends once the press is done, also when no dialog appeared.
        FutureTask<Void> pressing = new FutureTask<>(() -> find(main.getContentPane(), label).doClick(0), null);
        SwingUtilities.invokeLater(pressing);
        while (!pressing.isDone()) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                    SwingUtilities.invokeAndWait(() -> pane.setValue(option));
                }
            }
            Thread.sleep(50);
        }
    }

    static void clickAt(int x, int y) throws Exception {
        // Sends a synthetic MOUSE_CLICKED with click count 1 at (x, y) straight to motionPanel.
        SwingUtilities.invokeAndWait(() -> main.motionPanel.dispatchEvent(
                new MouseEvent(main.motionPanel, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false)));
    }

    /** Ftp は STOR の完了応答を読まないので、ロボット側の autoload.ini が part を含むまで待って読む。 */
    static String ini(String part) throws Exception {
        // Polls up to 100 times with 20 ms pauses, about two seconds. A missing file reads as
        // empty, and if part never appears the last content read is returned, so the assertion
        // shows it.
        String ini = "";
        for (int i = 0; i < 100 && !ini.contains(part); i++) {
            Thread.sleep(20);
            FileEntry entry = (FileEntry) robot.files.getEntry(INI);
            ini = entry == null ? "" : new String(entry.createInputStream().readAllBytes());
        }
        return ini;
    }

    @Test
    void connectAndRefusedConnect() throws Exception {
        main.ipField.setText("127.0.0.2");
        click("接続");
        assertFalse(main.connected);
        assertTrue(main.consoleArea.getText().contains("ロボットに接続できませんでした。"));
        main.ipField.setText("127.0.0.1");
        click("接続");
        assertTrue(main.connected);
    }

    @Test
    void status() throws Exception {
        click("ステータス取得");
        // StandInRobot answers with this machine's host name, time zone and memory and a battery
        // of 100, so the expected values come from the same machine.
        assertEquals(InetAddress.getLocalHost().getHostName(), main.robotNameField.getText());
        assertEquals(TimeZone.getDefault().getID(), main.timeZoneField.getText());
        assertTrue(main.memorySizeField.getText().matches("\\d+/\\d+"));
        assertTrue(main.diskFreeArea.getText().contains(" size: "));
        assertEquals("100", main.batteryLevelField.getText());
    }

    @Test
    void restAndWakeUp() throws Exception {
        click("レスト");
        assertEquals("rest", robot.posture);
        click("ウェイクアップ");
        assertEquals("stand", robot.posture);
    }

    @Test
    void shutDownAndRebootOnlyAfterConfirmation() throws Exception {
        confirm("シャットダウン", JOptionPane.CANCEL_OPTION);
        assertEquals("on", robot.power);
        confirm("シャットダウン", JOptionPane.OK_OPTION);
        assertEquals("shutdown", robot.power);
        confirm("リブート", JOptionPane.OK_OPTION);
        assertEquals("reboot", robot.power);
    }

    @Test
    void dialog() throws Exception {
        click("ダイアログ開始");
        assertTrue(robot.dialog);
        main.wordsField.setText("こんにちは");
        click("強制入力");
        assertEquals("こんにちは", robot.input);
        click("強制出力");
        assertEquals(1, robot.outputs);
        click("インターフェースバージョン");
        assertEquals(StandInRobot.VERSION, main.robotVersionField.getText());
        click("ダイアログ停止");
        assertFalse(robot.dialog);
    }

    @Test
    void topics() throws Exception {
        click("トピック一覧");
        assertEquals(2, main.scriptListCombox.getItemCount());
        main.scriptListCombox.setSelectedItem("weather.top");
        click("トピック表示");
        assertEquals("topic: ~weather()\nu:(天気) 晴れです\n", main.scriptArea.getText());
        main.scriptArea.setText("topic: ~weather()\nu:(天気) 雨です\n");
        click("保存");
        main.scriptArea.setText("");
        click("トピック表示");
        assertEquals("topic: ~weather()\nu:(天気) 雨です\n", main.scriptArea.getText());
        assertEquals("topic: ~weather()\nu:(天気) 雨です\n", Files.readString(topics.resolve("weather.top")));
        click("設定表示");
        assertEquals("language=Japanese\n", main.scriptArea.getText());
        main.scriptArea.selectAll();
        click("コピー");
        assertEquals("language=Japanese\n", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    void motion() throws Exception {
        // At 100 cm, the click at (360, 125), zone 1 in MotionPanelTest, must move a length of 1
        // split equally: +√0.5 on the first axis and −√0.5 on the second.
        main.distanceComboBox.setSelectedItem("100 cm");
        clickAt(360, 125);
        assertArrayEquals(new double[]{Math.sqrt(0.5), -Math.sqrt(0.5), 0}, robot.move, 1e-9);
        assertTrue(robot.moving);
        click("停止");
        assertFalse(robot.moving);
        // At 90 degrees, disc 2 at (430, 450) must turn by −π/2 and disc 1 at (100, 450) by +π/2.
        main.rotationComboBox.setSelectedItem("90 度");
        clickAt(430, 450);
        assertArrayEquals(new double[]{0, 0, -Math.PI / 2}, robot.move, 1e-9);
        clickAt(100, 450);
        assertArrayEquals(new double[]{0, 0, Math.PI / 2}, robot.move, 1e-9);
        // The robot stores status 0 for off and 3 for on, which the panel shows as 全無効 and 全有効.
        click("自動モーション OFF");
        assertEquals("全無効", main.autoStatusLabel.getText());
        click("自動モーション ON");
        assertEquals("全有効", main.autoStatusLabel.getText());
    }

    @Test
    void installWithoutAndWithIniThenRemove() throws Exception {
        String block = "#<ibot>\n" + Arrays.stream(main.inst.modules)
                .map(module -> "/home/nao/ibot/modules/" + module + "\n").collect(Collectors.joining()) + "#</ibot>\n";
        click("インストール");
        // With no autoload.ini on the robot, install creates it with a [user] section holding only
        // the block, and uploads five module files.
        assertEquals("[user]\n" + block, ini("ibot"));
        assertEquals(5, robot.files.listNames(StandInRobot.HOME + "/ibot/modules").size());

        ((FileEntry) robot.files.getEntry(INI)).setContents("[core]\n/core.so\n[user]\n/user.so\n");
        click("インストール");
        assertEquals("[core]\n/core.so\n[user]\n" + block + "/user.so\n", ini("ibot"));

        click("削除");
        assertEquals("[core]\n/core.so\n[user]\n\n/user.so", ini("[user]\n\n"));
        assertEquals(0, robot.files.listNames(StandInRobot.HOME + "/ibot/modules").size());
        assertTrue(main.consoleArea.getText().contains("削除しました。"));

        // 一度の読み書きに収まらない autoload.ini も切らずに読み書きする。
        String users = IntStream.range(0, 500).mapToObj(i -> "/home/nao/lib/user" + i + ".so\n").collect(Collectors.joining());
        ((FileEntry) robot.files.getEntry(INI)).setContents("[user]\n" + users);
        click("インストール");
        assertEquals("[user]\n" + block + users, ini("ibot"));

        // 読めないモジュールは空で送らずに失敗を返す。
        Path missing = Path.of(main.inst.modules[4]);
        Files.delete(missing);
        // confirm answers any dialog shown during the press with OK, and also returns when none
        // appears.
        confirm("インストール", JOptionPane.OK_OPTION);
        // The module file is restored at once so that later installs find all of them again.
        Files.writeString(missing, "module " + missing);
        assertTrue(main.consoleArea.getText().endsWith("インストールに失敗しました。\n"));
        assertFalse(robot.files.exists(StandInRobot.HOME + "/ibot/modules/" + missing));

        // autoload.ini の中身が取れなければ書き換えずに失敗を返す。
        ((FileEntry) robot.files.getEntry(INI)).setContents("\n");
        confirm("削除", JOptionPane.OK_OPTION);
        assertTrue(main.consoleArea.getText().endsWith("削除に失敗しました。\n"));

        // FTP につながらなければ失敗を返す。
        main.ipField.setText("127.0.0.2");
        confirm("インストール", JOptionPane.OK_OPTION);
        main.ipField.setText("127.0.0.1");
        assertTrue(main.consoleArea.getText().endsWith("インストールに失敗しました。\n"));
    }
}
