/*
 * Runs HttpLoader.load on a separate thread, passing itself in, printing any exception, then
 * dropping the loader reference.
 */
package com.app;

class WorkerThread extends Thread {
    private HttpLoader target = null;

    public WorkerThread(HttpLoader worker) {
        target = worker;
    }

    public void run() {
        try {
            target.load(this);
        } catch (Exception e) {
            System.out.print(e.toString());
        } finally {
            target = null;
        }
    }
}
