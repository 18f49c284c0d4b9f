/*
 * Connects to the robot over FTP on port 21 to install or remove a set of module libraries and the
 * block of autoload.ini lines, fenced by #<ibot> and #</ibot>, that lists them. Installing runs
 * checkIni to prepare folders, note whether autoload.ini exists, empty the module folder and
 * upload each module read from local disk, then edits the existing ini with updateIni or builds
 * one with makeNewIni and uploads it. Removing strips the fenced block and deletes the files in
 * the module folder. Both public entry points store a new Ftp in the shared ftp field, which the
 * helper methods use, so a helper must not run before one of them.
 */
package installer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import lorvevel.Ftp;
import lorvevel.LorveVelMain;

/**
 * Pepperにモジュールを転送するためのクラス。
 */
public class Installer {

    // モジュールファイル。
    public String[] modules = {"libwsibot.so", "libwsftmod.so", "libwscontrol.so", "libwssystem.so", "libwstelepathy"};
    // autoload.ini のパス
    public String iniPath = "naoqi/preferences/autoload.ini";
    // モジュールファイルを転送するパス
    public String modulePath = "ibot/modules/";
    // 存在したらtrue
    public boolean existInifile = false;
    // コマンドバッファのサイズ
    public int commandBufferSize = 10000;
    // ファイルバッファのサイズ
    public int fileBufferSize = 10000000;

    /**
     * The connection is replaced on every installIbotSetting or removeIbotSetting call.
     */
    LorveVelMain main;
    Ftp ftp;

    public Installer(LorveVelMain main) {
        this.main = main;
    }

    /**
     * autoload.iniからiBotの設定を削除する。
     * モジュールファイルも削除する。
     * @param ip
     * @param passwd
     * @return 正常終了すればtrue
     */
    public boolean removeIbotSetting(String ip, String passwd) {

        // Ftpクラスを構築する。
        ftp = new Ftp(main, ip, 21, passwd);

        // autoload.iniの存在チェック。
        boolean ret = ftp.checkFile(iniPath);
        // A missing autoload.ini skips only the ini edit; module files are still deleted below.
        if (!ret) {
            main.console("autoload.iniファイルが存在していません。\n");

        } else {
            // 既存のautoload.iniを取得する。
            String ini = getAutoloadIni();
            // 取得できなければautoload.iniを書き換えずに中止する。
            if (ini.length() == 0) {
                // An empty result means the download failed, so nothing is deleted or uploaded.
                return false;
            }

            // 新しいini定義を作成する。
            main.console("autoload.ini内のiBotの設定を削除します。\n");
            ini = deleteInIni(ini);
            
            // autoload.iniを設定する
            main.console("改訂したautoload.iniのアップロード。\n");
            ret = ftp.putTextFile(iniPath, ini);
            if (!ret) {
                JOptionPane.showMessageDialog(main, "autoload.iniの更新に失敗しました。");
                return false;
            }
        }

        // モジュールファイルの削除。
        boolean modex = ftp.checkFolder("ibot/modules", false);
        if (modex) {
            // フォルダ内のファイルを全て削除する。
            String flist = ftp.getFileList(modulePath);
            // Each listing line is split on whitespace and its last token is taken as the file
            // name, so a line ending in "libwsibot.so" deletes modulePath + "libwsibot.so".
            String lines[] = flist.split("[\\r\\n]+");
            for (String line : lines) {
                line = line.trim();
                String[] terms = line.split("\\s+");
                String fname = terms[terms.length-1];       // ファイル名を取得。
                // ファイルを削除
                ftp.deleteFile(modulePath+fname);
            }
        }
        
        // The deleteFile results are not checked, so true reflects only the ini steps.
        return true;
    }

    /**
     * autoload.iniからiBotの設定を削除する。
     * @param ini
     * @return 削除後のautoload.ini
     */
    String deleteInIni(String ini) {
        // DOTALL lets the match span lines, and the greedy (.*) runs from the first #<ibot> to the
        // last #</ibot>, removing both markers. "a\n#<ibot>\nx\n#</ibot>\nb" becomes "a\n\nb".
        String regibot = "#<ibot>(.*)#<\\/ibot>";
        Pattern pibot = Pattern.compile(regibot, Pattern.DOTALL);
        Matcher mibot = pibot.matcher(ini);
        String newini = mibot.replaceAll("");

        main.console("書き込む予定のautoload.ini = \n" + newini);
        return newini;
    }

    /**
     * iBotのインストールを行う。
     * @param ip
     * @param passwd
     * @return 成功したらtrue
     */
    public boolean installIbotSetting(String ip, String passwd) {

        // Ftpクラスを構築する。
        ftp = new Ftp(main, ip, 21, passwd);

        // ファイル存在チェック。
        boolean ret = checkIni();
        // checkIni fails before the ini is touched, so autoload.ini stays as it was.
        if (!ret) {
            JOptionPane.showMessageDialog(main, "モジュールの転送に失敗しました。");
            return false;
        }

        String ini = "";
        // existInifile was set by the checkIni call just above.
        if (existInifile) {
            // autoload.iniを取得する。
            ini = getAutoloadIni();
            if (ini.length() == 0) {
                return false;
            }

            // 追記された新しいini定義を作成する。
            main.console("autoload.iniをチェックします。\n");
            ini = updateIni(ini);

        } else {
            // 新しいautoload.iniを作成する。
            ini = makeNewIni();
        }

        // 設定を追記したini定義のファイル内をFTP転送する。
        main.console("autoload.iniのアップロード。\n");
        ret = ftp.putTextFile(iniPath, ini);
        if (!ret) {
            JOptionPane.showMessageDialog(main, "autoload.iniの更新に失敗しました。");
            return false;
        }

        return true;
    }

    /**
     * autoload.iniを取得する。
     * @return autoload.iniの内容
     */
    String getAutoloadIni() {

        // The path comes from main.inst.iniPath, not this object's iniPath field. An empty string
        // is also the failure signal, so an existing but empty autoload.ini counts as a failed
        // transfer.
        String data = ftp.getFileWithCommands(main.inst.iniPath);
        if (data.length() == 0) {
            JOptionPane.showMessageDialog(main, "転送に失敗しました。");
            return "";
        }
        main.console(data + "\n");

        return data;
    }

    /**
     * autoload.iniに設定を追記する。
     * @param ini
     * @return 追記後のautoload.ini
     */
    String updateIni(String ini) {

        // ibotの定義部分を削除する。ここからの定義し直し。
        String regibot = "#<ibot>(.*)#<\\/ibot>";
        // Removing any old block first means a reinstall replaces the module list instead of
        // adding a second copy.
        Pattern pibot = Pattern.compile(regibot, Pattern.DOTALL);
        Matcher mibot = pibot.matcher(ini);
        ini = mibot.replaceAll("");

        // 改行がCR+LFになっている場合は対応させる。
        ini = ini.replaceAll("\r\n", "\n");

        // ini定義を1行ごとの配列に分割配置する。
        String[] lines = ini.split("\n");
        // The [user] pattern is tested before the general section pattern, which would also match
        // "[user]".
        String regexusr = "\\s*\\[\\s*user\\s*\\]\\s*?$";
        String regexother = "\\s*\\[\\s*(.+)\\s*\\]\\s*?$";
        Pattern pusr = Pattern.compile(regexusr);
        Pattern pother = Pattern.compile(regexother);
        ArrayList<String> newline = new ArrayList<>();
        boolean start = false;
        boolean write = false;
        boolean user = false;
        // Blank lines are dropped and comment lines are copied. After a [user] header, the block
        // is inserted before the next non-comment line. For "[user]\n/a.so\n[other]", the output
        // is [user], the block, /a.so, [other].
        for (String line : lines) {
            if (line.trim().length() == 0) {
                continue;
            }

            // 改訂行編集。
            if (line.startsWith("#")) {
                newline.add(line);

            } else {
                if (start) {
                    // [user]の後の最初の行の前に以下の文字列を追記する。
                    newline.add("#<ibot>");
                    for (String mod : modules) {
                        String file = "/home/nao/" + modulePath + mod;
                        // [user]サクション内に追加
                        newline.add(file);
                    }
                    newline.add("#</ibot>");
                    start = false;
                    write = true;

                } else {
                    // [user]定義が始まるchk
                    Matcher musr = pusr.matcher(line);

                    // [user]以外のセクションが始まるchk
                    Matcher mother = pother.matcher(line);
                    if (musr.find()) {
                        start = true;
                        user = true;
                    } else if (mother.find()) {
                        // 別のセクションが始まるので停止。
                        start = false;
                    }
                }

                // Every non-comment line is kept, after any block inserted ahead of it.
                newline.add(line);
            }
        }

        // 途中の[user]サクションに記入した時は最後は処理不要。
        if (write == false) {
            // 最後にそのまま加入。
            if (user == false) {
                // [user]のセクションが存在しなかった。
                newline.add("[user]");
            }

            // This is reached when [user] was the last non-comment line, which appends the block
            // at the end, or when no [user] existed, in which case a new header was added just
            // before.
            newline.add("#<ibot>");
            for (String mod : modules) {
                String file = "/home/nao/" + modulePath + mod;
                newline.add(file);
            }
            newline.add("#</ibot>");
        }

        // 編集したリストを文字列にもどす。
        String newini = "";
        // Every line gets a trailing "\n", so the uploaded text uses LF only.
        for (String line : newline) {
            newini += line + "\n";
        }

        main.console("書き込む予定のautoload.ini = \n" + newini);

        return newini;
    }

    /**
     * 新しいautoload.iniを作成する。
     * @return 作成したautoload.ini
     */
    String makeNewIni() {

        // Each module is listed as "/home/nao/" plus the same relative modulePath used for the
        // upload.
        String newini = "[user]\n";
        newini += "#<ibot>\n";
        for (String mod : modules) {
            String file = "/home/nao/" + modulePath + mod;
            // [user]サクション内に追加
            newini += file + "\n";
        }
        newini += "#</ibot>\n";

        return newini;
    }

    /**
     * ファイルをプロジェクトフォルダ内からNaoに転送する。
     * @return 成功したらtrue
     */
    public boolean checkIni() {

        // Naoのファイルチェック
        ftp.checkFolder("naoqi", true);
        ftp.checkFolder("naoqi/preferences", true);
        existInifile = ftp.checkFile(iniPath);
        if (!existInifile) {
            main.console("autoload.iniが存在していません。\n");
        }

        // モジュールフォルダチェック
        boolean modex = ftp.checkFolder("ibot", true);
        // Only the ibot/modules result decides whether old files are cleared.
        modex = ftp.checkFolder("ibot/modules", true);
        if (modex) {
            // フォルダ内のファイルを全て削除する。
            String flist = ftp.getFileList(modulePath);
            String lines[] = flist.split("[\\r\\n]+");
            for (String line : lines) {
                line = line.trim();
                String[] terms = line.split("\\s+");
                String fname = terms[terms.length-1];       // ファイル名を取得。
                // ファイルを削除
                ftp.deleteFile(modulePath+fname);
            }
        }
        
        // One buffer is reused for every module. Each read overwrites it from the start, and len
        // limits what is sent.
        byte[] buf = new byte[fileBufferSize];		// ファイルバッファ定義
        for (String modname : modules) {

            // The bare module name is resolved against the process working directory.
            int len = readModuleFile(modname, buf);
            // 読み出せなかったモジュールは転送せずに中止する。
            if (len <= 0) {
                // A missing file yields 0 and an empty file yields -1, so either one stops the
                // install.
                return false;
            }

            // バイナリーファイルを転送する。
            boolean ret = ftp.putBinaryFile(modulePath + modname, buf, len);
            // The first unreadable module or failed upload stops the loop. Modules sent before it
            // stay on the robot, and autoload.ini is not yet changed.
            if (!ret) {
                return false;
            }
        }

        return true;
    }

    /**
     * モジュールファイルを読み出す。
     * @param path
     * @param buf
     * @return 読み出したバイト数
     */
    int readModuleFile(String path, byte[] buf) {
        // ファイルのバイナリ読み込み。

        File inputFile = new File(path);		// 入力ファイルを準備。
        // A file longer than buf is cut to buf.length bytes because read is called only once.
        BufferedInputStream bis;

        // len stays 0 when opening or reading throws, which the caller treats as failure.
        int len = 0;
        try {
            FileInputStream fis = new FileInputStream(inputFile);
            bis = new BufferedInputStream(fis);

            //読み込み
            len = bis.read(buf);
            bis.close();

        } catch (FileNotFoundException ex) {
            Logger.getLogger(Installer.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(main, "モジュールファイルが存在しません。");

        } catch (IOException ex) {
            Logger.getLogger(Installer.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(main, "モジュールファイルが読み込めません。");
        }

        // The byte count is logged even after an error, showing 0 in that case.
        main.console("モジュール[" + path + "]を " + len + " バイト読み出し。\n");

        return len;
    }

}
