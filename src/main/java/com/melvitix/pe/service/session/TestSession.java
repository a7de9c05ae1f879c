/*
 * Manual demo in which a background thread creates 30 sessions at random gaps. Meanwhile the main
 * thread prints, every second and without end, how many sessions each container holds and the
 * total. With a 10 second expiry each belt spans 333 ms, so the counts change within seconds.
 */
package com.melvitix.pe.service.session;

import com.melvitix.pe.service.expiration.impl.HashbeltContainer;

import java.util.Iterator;
import java.util.Random;

public class TestSession {
    public static void main(String[] args) {
        final SessionManager sm = new SessionManager();
        sm.setExpiredTime(10);
        // Rebuilds the expiration system again, although setExpiredTime has already done so.
        sm.init();

        final Random ran = new Random();
        final Thread d = new Thread() {
            public void run() {
                for (int i = 0; i < 30; i++) {
                    try {
                        // Sleeps 0 to 990 ms, because nextInt(100) gives 0 to 99, which is scaled
                        // by 10 ms.
                        Thread.sleep((int) ((ran.nextInt(100) / 100.0) * 1000));
                    } catch (Exception e) {
                    }

                    Session session = sm.newSession();
                    // Test extends SimpleBindingListener, so each bind is logged.
                    session.setAttribute("test", new Test());
                }
            }
        };
        d.start();

        System.err.println("Monitoring...");

        while (true) {
            HashbeltContainer[] containers = sm.getContainers();

            StringBuffer buf = new StringBuffer("[");
            int totalOfSession = 0;

            for (int i = 0; i < containers.length; i++) {
                HashbeltContainer container = containers[i];
                int l = 0;

                for (Iterator it2 = container.getKeys(); it2.hasNext();) {
                    String key = (String) it2.next();
                    Session session = (Session) container.get(key);

                    l++; totalOfSession++;
                }

                buf.append(l).append(',');
            }
            // The output looks like [c0,c1,...,$total], with one count per container.
            buf.append("$").append(totalOfSession).append(']');

            System.err.println(buf);

            try {
                Thread.currentThread().sleep(1000);
            } catch (Exception e) {
            }
        }
    }

    static class Test extends SimpleBindingListener {
    }
}
