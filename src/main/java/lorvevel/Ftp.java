/*
 * Runs short FTP sessions against one host for the main window: each public method opens the
 * control connection in net, logs in with the stored password, sends its command, then QUIT, and
 * closes. Transfers first call connectionProc, which also sets binary mode and passive mode and
 * returns the data host and port; the caller then sends LIST, RETR or STOR and opens a second
 * Network there. Replies that are read are echoed to the console.
 */
package lorvevel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextArea;


public class Ftp {
    String host;
    int port;
    Network net;
    JTextArea console;
    String passwd;
    LorveVelMain main;
    
    public Ftp(LorveVelMain main,String host,int port,String passwd) {
        this.host=host;
        this.port=port;
        this.passwd=passwd;
        this.main=main;
        net=new Network(main,host,port);
    }
    public String getFileList(String path) {
        String ret[]=connectionProc();
        if(ret==null) return "";
        String data;
        // LIST goes out before the data socket opens; readAll then gathers the listing until the
        // server closes that socket, and only after that is the completion reply read from the
        // control connection.
        net.write("LIST "+path+"\n");
        // When the PASV reply did not parse, ret holds a null host and port 0, so dnet.start
        // returns 0 and an empty string comes back.
        Network dnet=new Network(main,ret[0],Integer.valueOf(ret[1]));
        if(0==dnet.start()){
            net.close();
            return "";
        }
        data=dnet.readAll().trim();
        dnet.close();
        main.console(net.read().trim()+"\n");
        net.write("QUIT\n");
        net.close();
        return data;
    }
    public boolean deleteFile(String path) {
        if(0==net.start()) return false;
        main.console(net.read().trim()+"\n");
        net.write("USER nao\n");
        main.console(net.read().trim()+"\n");
        net.write("PASS "+passwd+"\n");
        main.console(net.read().trim()+"\n");
        net.write("DELE "+path+"\n");
        main.console(net.read().trim()+"\n");
        net.write("QUIT\n");
        net.close();
        return true;
    }
    public boolean checkFolder(String path,boolean create) {
        if(0==net.start()) return false;
        main.console(net.read().trim()+"\n");
        net.write("USER nao\n");
        main.console(net.read().trim()+"\n");
        net.write("PASS "+passwd+"\n");
        main.console(net.read().trim()+"\n");
        // RNFR serves only as an existence probe: a reply starting with 1, 2 or 3, such as 350,
        // counts as present, and no RNTO follows, so nothing is renamed.
        net.write("RNFR "+path+"\n");
        String ret=net.read().trim();
        main.console(ret+"\n");
        if(ret.startsWith("1") || ret.startsWith("2") || ret.startsWith("3")){
            net.write("QUIT\n");
            net.close();
            return true;
        } else {
            // After MKD the method still returns false, so false means the folder was missing
            // before the call; the creation message is printed whatever MKD replied.
            if(create) {
                net.write("MKD "+path+"\n");
                main.console(net.read().trim()+"\n");
                main.console(path+"を作成しました。\n");
            }
            net.write("QUIT\n");
            net.close();
            return false;
        }
    }
    public boolean checkFile(String path) {
        if(0==net.start()) return false;
        main.console(net.read().trim()+"\n");
        net.write("USER nao\n");
        main.console(net.read().trim()+"\n");
        net.write("PASS "+passwd+"\n");
        main.console(net.read().trim()+"\n");
        net.write("RNFR "+path+"\n");
        String ret=net.read().trim();
        main.console(ret+"\n");
        if(ret.startsWith("1") || ret.startsWith("2") || ret.startsWith("3")){
            net.write("QUIT\n");
            net.close();
            return true;
        } else {
            net.write("QUIT\n");
            net.close();
            return false;
        }
    }
    
    public boolean putTextFile(String path,String contents){
        // The text goes out as bytes, so it is not cut to the command buffer size.
        byte [] bytes=contents.getBytes();
        return putBinaryFile(path,bytes,bytes.length);
    }
    public boolean putBinaryFile(String path,byte [] contents, int len){
        String ret[]=connectionProc();
        if(ret==null) return false;
        net.write("STOR "+path+"\n");
        Network dnet=new Network(main,ret[0],Integer.valueOf(ret[1]));
        if(0==dnet.start()){
            net.close();
            return false;
        }
        // Closing the data socket marks the end of the file, so it must come before the transfer
        // reply is read; after a failed write that reply is skipped.
        boolean result=dnet.writebin(contents,len);
        dnet.close();
        if(!result){
            net.close();
            return false;
        }
        main.console(net.read().trim()+"\n");
        net.write("QUIT\n");
        net.close();
        return true;
    }    
    public String [] connectionProc() {
        
        if(0==net.start()) return null;
        main.console(net.read().trim()+"\n");
        net.write("USER nao\n");
        main.console(net.read().trim()+"\n");
        net.write("PASS "+passwd+"\n");
        main.console(net.read().trim()+"\n");
        net.write("TYPE I\n");
        main.console(net.read().trim()+"\n");
        net.write("PASV\n");
        String pasv=net.read().trim();
        main.console(pasv+"\n");
        // Reads the six numbers in the PASV reply's parentheses: the first four joined by dots
        // give the host, and the last two give the port as high*256+low, so (a,b,c,d,4,1) gives
        // 1025.
        String regex = "\\((\\d+,\\d+,\\d+,\\d+),(\\d+),(\\d+)\\)";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(pasv);
        String dip = null;
        int dport=0;
        if (m.find()) { 
            dip=m.group(1);
            dip=dip.replace(",", ".");
            dport=Integer.valueOf(m.group(2))*256+Integer.valueOf(m.group(3));
        } 
        String [] ret={dip,String.valueOf(dport)};
        return ret;
    }
    
    public String getFileWithCommands(String path) {
        String ret[]=connectionProc();
        if(ret==null) return "";
        String data;
        net.write("RETR "+path+"\n");
        Network dnet=new Network(main,ret[0],Integer.valueOf(ret[1]));
        if(0==dnet.start()){
            net.close();
            return "";
        }
        data=dnet.readAll().trim();
        dnet.close();
        main.console(net.read().trim()+"\n");
        net.write("QUIT\n");
        net.close();
        return data;
    }
}
