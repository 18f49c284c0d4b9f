/*
 * Checks parsing rules without a robot. Robot calls go to a Session subclass that answers each
 * method name from a map. FTP is checked against a one-connection server that replies from a
 * script. One shared LorveVelMain receives the results in its fields.
 */
package lorvevel;

import static org.junit.jupiter.api.Assertions.*;

import com.aldebaran.qimessaging.Future;
import com.aldebaran.qimessaging.Session;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import syvaTix.SyvaTix;

/**
 * ジョブが頼る規則: ディスク項目の選別、自動モーションの表示、PASV 応答の解釈。
 */
class RulesTest {

    static LorveVelMain main = new LorveVelMain();

    /** メソッド名ごとに決まった答え (Exception ならエラー) を返す Session。 */
    static Session answering(Map<String, Object> answers) {
        // Overrides the protected call that every service call reaches, so the service name is
        // ignored. A method missing from the map answers null, and an Exception value becomes a
        // Future whose get() throws it; the session never connects.
        return new Session() {
            @Override
            protected Future<Object> call(String service, String method, Object[] args) {
                Object answer = answers.get(method);
                return answer instanceof Exception ? new Future<>(null, (Exception) answer) : new Future<>(answer, null);
            }
        };
    }

    @Test
    void diskEntriesWithoutFreeSpaceAreLeftOut() {
        // "(/home, ext4, 8, 3)" must become "home size: 3/8", free over total without the leading
        // slash. "(proc, proc, 0, 0)" must be dropped.
        new SyvaTix(main).showStatus(answering(Map.of("robotName", "nao", "systemVersion", "2.5",
                "timezone", "Asia/Tokyo", "freeMemory", 512, "totalMemory", 1024, "getBatteryCharge", 80,
                "diskFree", new ArrayList<>(List.of("(/home, ext4, 8, 3)", "(proc, proc, 0, 0)")))));
        assertEquals("home size: 3/8\n", main.diskFreeArea.getText());
        assertEquals("512/1024", main.memorySizeField.getText());
    }

    @Test
    void autoStatusLabelForEachStatus() {
        String[] labels = {"データ取得に失敗", "全無効", "基礎検知有効", "衝突防止有効", "全有効"};
        // Statuses -1 to 3 map to labels[status + 1]. A status of 7 must still show 全有効, and a
        // failed call must show the -1 label.
        for (int status = -1; status <= 3; status++) {
            main.motionPanel.setAutoStatus(answering(Map.of("getAutoStatus", status)), "on");
            assertEquals(labels[status + 1], main.autoStatusLabel.getText());
        }
        main.motionPanel.setAutoStatus(answering(Map.of("getAutoStatus", 7)), "on");
        assertEquals("全有効", main.autoStatusLabel.getText());
        main.motionPanel.setAutoStatus(answering(Map.of("getAutoStatus", new Exception("切断"))), "on");
        assertEquals("データ取得に失敗", main.autoStatusLabel.getText());
    }

    @Test
    void pasvReplyGivesTheDataHostAndPort() throws Exception {
        // In (10,0,0,5,4,1) the first four numbers form the host and the port is 4 × 256 + 1 =
        // 1025. A reply that is not 227 must give host null and port 0.
        assertArrayEquals(new String[]{"10.0.0.5", "1025"}, scripted("227 Entering Passive Mode (10,0,0,5,4,1)").connectionProc());
        assertArrayEquals(new String[]{null, "0"}, scripted("502 Command not implemented").connectionProc());
        // データ接続が開けなければ転送は失敗を返す。
        assertEquals("", scripted("502 Command not implemented").getFileWithCommands("autoload.ini"));
        assertFalse(scripted("227 Entering Passive Mode (127,0,0,1,0,1)").putTextFile("autoload.ini", "[user]\n"));
    }

    /** ログインから PASV まで reply で答える FTP サーバーを立て、それにつないだ Ftp を返す。 */
    static Ftp scripted(String reply) throws Exception {
        // Port 0 picks a free port, and the socket listens from here on, so Ftp can connect before
        // the thread calls accept. The thread sends 220 unprompted, then reads one command line
        // before each later reply (331, 230, 200, then reply) and closes both sockets.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (server; Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                Writer out = new OutputStreamWriter(socket.getOutputStream());
                for (String line : new String[]{"220 ready", "331 password", "230 logged in", "200 type", reply}) {
                    if (!line.startsWith("220")) {
                        in.readLine();
                    }
                    out.write(line + "\r\n");
                    out.flush();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }).start();
        return new Ftp(main, server.getInetAddress().getHostAddress(), server.getLocalPort(), "nao");
    }
}
