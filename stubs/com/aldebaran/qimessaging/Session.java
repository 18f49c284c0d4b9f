/*
 * スタンドイン: NAOqi SDK (com.aldebaran.qimessaging) の Session。
 * ロボットと TCP で接続し、呼び出しごとに {サービス, メソッド, 引数} を Java の直列化で送って
 * 答えを待つ。ロボットから Exception が返ったときは Future.get() がそれを投げる。
 */
package com.aldebaran.qimessaging;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public class Session {

    private ObjectOutputStream out;
    private ObjectInputStream in;

    /**
     * url は tcp://ホスト:ポート の形。
     */
    public Future<Void> connect(String url) {
        try {
            URI uri = new URI(url);
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()));
            out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            in = new ObjectInputStream(socket.getInputStream());
            return new Future<>(null, null);
        } catch (Exception ex) {
            return new Future<>(null, ex);
        }
    }

    public Object service(String name) {
        return new Object(this, name);
    }

    /**
     * Being synchronized, this serves one call at a time per session and returns an already
     * finished Future; NAOqi's call returns a pending one at once.
     */
    protected synchronized Future<java.lang.Object> call(String service, String method, java.lang.Object[] args) {
        try {
            out.writeObject(new java.lang.Object[]{service, method, args});
            out.flush();
            java.lang.Object answer = in.readObject();
            if (answer instanceof Exception) {
                return new Future<>(null, (Exception) answer);
            }
            return new Future<>(answer, null);
        } catch (Exception ex) {
            return new Future<>(null, ex);
        }
    }
}
