/*
 * スタンドイン: NAOqi SDK (com.aldebaran.qimessaging) の Future。
 * 呼び出しは Session で終わっているので、答えかエラーを保持するだけ。
 */
package com.aldebaran.qimessaging;

public class Future<T> {

    private final T value;
    private final Exception error;

    public Future(T value, Exception error) {
        this.value = value;
        this.error = error;
    }

    /**
     * 答えを返す。ロボットがエラーを返したときはそのエラーを投げる。
     */
    public T get() throws Exception {
        if (error != null) {
            throw error;
        }
        return value;
    }
}
