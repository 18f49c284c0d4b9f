/*
 * スタンドイン: NAOqi を動かすロボット本体の代わり。
 * 127.0.0.1:9559 で stubs/com/aldebaran/qimessaging の Session からの呼び出し (ALSystem,
 * WSControl, WSIbot) に答え、127.0.0.1:21 でロボットの FTP (ユーザー nao、メモリ上のファイル)
 * を MockFtpServer の FakeFtpServer で提供する。受け取った呼び出しはすべて表示する。
 * ホスト名、タイムゾーン、メモリ、ディスクはこのマシンの値、姿勢、自動モーション、ダイアログ、
 * バッテリーはこのスタンドインの状態。トピック (*.top) とダイアログ設定 (dialog.conf) は
 * 起動時に指定したフォルダのファイル。
 * 使い方: StandInRobot <トピックのフォルダ> <FTPパスワード>
 */
package robot;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import com.sun.management.OperatingSystemMXBean;

public class StandInRobot {

    public static final String VERSION = "1.0";
    public static final String HOME = "/home/nao";
    static final OperatingSystemMXBean OS = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    public String posture = "stand";
    public String power = "on";
    public boolean moving = false;
    public double[] move = {0, 0, 0};
    public int autoStatus = 3;
    public int battery = 100;
    public boolean dialog = false;
    public String input = "";
    public int outputs = 0;
    public final FileSystem files = new UnixFakeFileSystem();
    final Path folder;

    StandInRobot(Path folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]), args[1]);
        System.out.println("スタンドインロボット: 127.0.0.1:9559, FTP 127.0.0.1:21");
    }

    public static StandInRobot start(Path folder, String password) throws Exception {
        StandInRobot robot = new StandInRobot(folder);
        FakeFtpServer ftp = new FakeFtpServer() {
            {
                serverSocketFactory = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            }
        };
        ftp.setServerControlPort(21);
        robot.files.add(new DirectoryEntry(HOME));
        ftp.setFileSystem(robot.files);
        ftp.addUserAccount(new UserAccount("nao", password, HOME));
        ftp.start();
        ServerSocket server = new ServerSocket(9559, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> robot.serve(socket)).start();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
        while (!ftp.isStarted()) {
            if (ftp.isShutdown()) {
                throw new IOException("FTP を 21 番ポートで開始できません");
            }
            Thread.sleep(10);
        }
        return robot;
    }

    void serve(Socket socket) {
        try (socket) {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            while (true) {
                Object[] call = (Object[]) in.readObject();
                Object[] args = (Object[]) call[2];
                System.out.println(call[0] + "." + call[1] + Arrays.toString(args));
                Object answer;
                try {
                    answer = answer((String) call[0], (String) call[1], args);
                } catch (Exception ex) {
                    answer = ex;
                }
                out.writeObject(answer);
                out.flush();
            }
        } catch (Exception ex) {
            System.out.println("切断: " + ex);
        }
    }

    synchronized Object answer(String service, String method, Object[] args) throws Exception {
        switch (service + "." + method) {
            case "ALSystem.robotName":
                return InetAddress.getLocalHost().getHostName();
            case "ALSystem.systemVersion":
                // Reports this machine's OS name and version, whereas ALSystem.systemVersion on a
                // robot reports the robot's own system version.
                return System.getProperty("os.name") + " " + System.getProperty("os.version");
            case "ALSystem.timezone":
                return TimeZone.getDefault().getID();
            case "ALSystem.freeMemory":
                return (int) (OS.getFreeMemorySize() / 1024);
            case "ALSystem.totalMemory":
                return (int) (OS.getTotalMemorySize() / 1024);
            case "ALSystem.diskFree":
                // (名前, 種類, 全体MB, 空きMB)
                ArrayList<String> disks = new ArrayList<>();
                for (FileStore store : FileSystems.getDefault().getFileStores()) {
                    disks.add("(" + store.name() + ", " + store.type() + ", "
                            + store.getTotalSpace() / 1048576 + ", " + store.getUsableSpace() / 1048576 + ")");
                }
                return disks;
            // Shutdown and reboot only set power here, whereas ALSystem on a robot turns it off or
            // restarts it.
            case "ALSystem.shutdown":
                power = "shutdown";
                return null;
            case "ALSystem.reboot":
                power = "reboot";
                return null;
            case "WSControl.getVersion":
                return VERSION;
            case "WSControl.getBatteryCharge":
                return battery;
            case "WSControl.rest":
                posture = "rest";
                return null;
            case "WSControl.wakeup":
                posture = "stand";
                return null;
            case "WSControl.stopMotion":
                moving = false;
                return null;
            case "WSControl.jmoveTo":
                move = new double[]{(Double) args[0], (Double) args[1], (Double) args[2]};
                moving = true;
                return null;
            case "WSControl.setAutoMotion":
                if (args[0].equals("on")) {
                    autoStatus = 3;
                } else if (args[0].equals("off")) {
                    autoStatus = 0;
                } else {
                    throw new IllegalArgumentException("setAutoMotion: " + args[0]);
                }
                return null;
            case "WSControl.getAutoStatus":
                return autoStatus;
            case "WSIbot.startDialog":
                dialog = true;
                return null;
            case "WSIbot.stopDialog":
                dialog = false;
                return null;
            case "WSIbot.forceInput":
                input = (String) args[0];
                return null;
            case "WSIbot.forceOutput":
                outputs++;
                return null;
            case "WSIbot.getTopicList":
                try (Stream<Path> list = Files.list(folder)) {
                    return list.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".top"))
                            .sorted().collect(Collectors.joining(","));
                }
            case "WSIbot.getTopic":
                return Files.readString(folder.resolve((String) args[0]));
            case "WSIbot.setTopic":
                Files.writeString(folder.resolve((String) args[0]), (String) args[1]);
                return null;
            case "WSIbot.getConf":
                return Files.readString(folder.resolve("dialog.conf"));
            default:
                throw new IllegalArgumentException("不明な呼び出し: " + service + "." + method);
        }
    }
}
