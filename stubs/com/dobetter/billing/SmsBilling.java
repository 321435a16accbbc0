/*
 * Stand-in for the outside SMS billing service (the pay-by-SMS gateway a real handset build talks
 * to), which is not part of this project. It sends nothing and answers UNPAID to every request:
 * there is no canned success. Only a test's own call to setPaidForTests(true) makes it answer PAID;
 * nothing in the game calls that setter.
 */
package com.dobetter.billing;

public final class SmsBilling {
    public static final int UNPAID = 0;
    public static final int PAID = 1;

    private static boolean paid;

    private SmsBilling() {
    }

    /** Asks for the purchase SMS (text) to be sent to number; answers PAID or UNPAID. */
    public static synchronized int send(String number, String text) {
        return paid ? PAID : UNPAID;
    }

    /** For tests only: later requests answer PAID (true) or UNPAID (false). */
    public static synchronized void setPaidForTests(boolean value) {
        paid = value;
    }
}
