package com.renverel.stubs.billing;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the store that sells the MIDlets, a billing service these machines can not
 * reach. It knows no prices and answers that nothing is purchased; a purchase is refused. Only
 * a test's own call to setPurchased changes that.
 */
public class BillingService {

    private static Set purchased = new HashSet();

    public static synchronized boolean isPurchased(String product) {
        return purchased.contains(product);
    }

    public static String getPrice(String product) {
        return null;
    }

    /**
     * Returns whether the product is purchased afterwards.
     */
    public static boolean purchase(String product) {
        return isPurchased(product);
    }

    /**
     * For tests only.
     */
    public static synchronized void setPurchased(String product, boolean bought) {
        if (bought) purchased.add(product);
        else purchased.remove(product);
    }
}
