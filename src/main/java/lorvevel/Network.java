/*
 * Wraps one TCP socket with text reads and writes limited to the command buffer size taken from
 * main.inst, plus raw byte writes; start must succeed before read, write, writebin or close, since
 * the streams stay null until then. Ftp uses one instance for its control connection and a fresh
 * one for each data connection.
 */
package lorvevel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTextArea;

public class Network {
    Socket sc;
    BufferedReader input=null;
    BufferedWriter out=null;
    OutputStream scout = null;
    
    JTextArea console;
    int Status=0;
    String host="127.0.0.1" ;
    int port= 9559;
    int commandBufferSize;
    LorveVelMain main;
    
    // コンストラクタ
    Network(LorveVelMain main,String host,int port){
        this.main=main;
        this.host=host;
        this.port=port;
        commandBufferSize = main.inst.commandBufferSize;
    }
    
    // サーバーへ接続を開始する
    int start(){
        // Returns 0 without connecting when the host is missing or empty or the port is 0, and
        // also when connect fails. Returns 1 on success.
        if(host==null || host.length()==0 || port == 0){
            main.console("ホスト情報が不適切です。中止します。\n");
            return 0; 
        }   
        main.console("ネットワークスタート.\n");
	try {
            sc = new Socket();                       // ソケットの構築
            sc.connect(new InetSocketAddress(host,port));	                //　サーバーに接続
            scout =sc.getOutputStream();
	    out = new BufferedWriter(new OutputStreamWriter(scout));  // 文字出力ストリームの作成
            input = new BufferedReader(new InputStreamReader(sc.getInputStream() ));
	} catch (IOException ex) {
            main.console("サーバーに接続できませんでした。.\n");
            return 0;
	}
        // Status is 1 while connected and goes back to 0 only after a successful close.
        Status=1;
        main.console("サーバーに接続しました.\n");
        return 1;
    }
    public String read(){
        // One read call puts at most commandBufferSize chars into a fresh array, and the whole
        // array becomes the string, so unfilled slots stay as NUL chars; at end of stream nothing
        // is filled and the result is all NULs. A failed read returns an empty string.
        char cbuf[] = new char[commandBufferSize];
        String str="";
        try {
            input.read(cbuf);
            str = String.valueOf(cbuf);
        } catch (IOException ex) {
            Logger.getLogger(Network.class.getName()).log(Level.SEVERE, null, ex);
            main.console("サーバーからの読み込みに失敗。\n");
        }        
        return str;
    }
    // 相手が接続を閉じるまで読み込む。データ接続用。
    public String readAll(){
        StringBuilder data=new StringBuilder();
        String str;
        while((str=read().replace("\0","")).length()>0) data.append(str);
        return data.toString();
    }
    public boolean write(String str){
        int len=str.length();
        if(len >commandBufferSize) {
            str=str.substring(0,commandBufferSize);
        }
        try {
            out.write(str); // サーバへデータの書き込み
            out.flush();
        } catch (IOException ex) {
            Logger.getLogger(Network.class.getName()).log(Level.SEVERE, null, ex);
            main.console("サーバーへのテキストの書き込みに失敗。\n");
            return false;
        }
        return true;
    }
    public boolean writebin(byte [] data,int len){
        try {
            // Bytes go straight to the socket stream, past the BufferedWriter; write flushes out
            // every time, so no buffered text can land after these bytes.
            scout.write(data,0,len); // サーバへデータの書き込み
            scout.flush();
        } catch (IOException ex) {
            Logger.getLogger(Network.class.getName()).log(Level.SEVERE, null, ex);
            main.console("サーバーへのバイナリデータの書き込みに失敗。\n");
            return false;
        }
        return true;
    }    
    public int close(){
        try {
            input.close();
            sc.close();  // ソケットを閉じる
        } catch (IOException ex) {
            Logger.getLogger(Network.class.getName()).log(Level.SEVERE, null, ex);
            return 0;
        }
        Status=0;
        main.console("接続を解除しました.\n");
        return 1;
    }
    
}
