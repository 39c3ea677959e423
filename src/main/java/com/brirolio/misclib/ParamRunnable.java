package com.brirolio.misclib;

/**
 * A Runnable carrying one payload. For HTTP callbacks the payload is the finished HTTPCommand.
 */
public abstract class ParamRunnable implements Runnable {
    public Object param;

    public ParamRunnable(Object param) {
        this.param = param;
    }

    public void setparam(Object param) {
        this.param = param;
    }

    public abstract void run();
}
