/*
 * スタンドイン: NAOqi SDK (com.aldebaran.qimessaging) のサービスオブジェクト。
 * 呼び出しは Session がロボット (stubs/robot/StandInRobot) に送る。
 */
package com.aldebaran.qimessaging;

public class Object {

    private final Session session;
    private final String service;

    public Object(Session session, String service) {
        this.session = session;
        this.service = service;
    }

    @SuppressWarnings("unchecked")
    public <T> Future<T> call(String method, java.lang.Object... args) {
        return (Future<T>) session.call(service, method, args);
    }
}
