/*
 * Tests of demo limits: a play-time limit, a number of uses, tokens the MIDlet sets and spends,
 * the closing panel and its buy path. Limits come from MPP-Demo attributes passed to start, and
 * their counters are stored under the MIDlet name. A second start with the same name therefore
 * continues from the stored state; those second runs go through PlayerFixture.play.
 * waitForDemoOver polls the controller until the demo-over screen is displayed.
 */
package com.renverel.player;

import static com.renverel.player.PlayerFixture.controller;
import static com.renverel.player.PlayerFixture.find;
import static com.renverel.player.PlayerFixture.start;
import static com.renverel.player.PlayerFixture.stop;
import static com.renverel.player.PlayerFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JTextArea;

import org.junit.Test;

import com.renverel.adapter.DatabaseAdapter;
import com.renverel.adapter.PurchasePanel;
import com.renverel.stubs.billing.BillingService;

public class DemoTest {

    /**
     * Polls through waitUntil until the controller reports the demo-over screen as displayed.
     */
    static void waitForDemoOver(final PowerPlayerApp app) throws Exception {
        waitUntil(new Callable() {
            public Object call() {
                return Boolean.valueOf(controller(app).isDemoOverDisplayed());
            }
        });
    }

    /**
     * Clicks on the event thread and waits, so the button's action has run before the caller
     * looks.
     */
    static void click(final JButton button) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    @Test
    public void aTimedDemoEndsAndStaysOverAfterARestart() throws Exception {
        // A two-second limit: the demo is not over right after start, is over after waiting, and
        // the remaining time then reads 0s.
        PowerPlayerApp app = start(RecordingMIDlet.class, "MIDlet-Name", "Timed", "MPP-Demo-Duration", "2");
        assertFalse(controller(app).isDemoOverDisplayed());
        waitForDemoOver(app);
        assertEquals("0s", controller(app).getDemoTimeRemainingComponent().getText());
        stop(app);
        // Restarting with the same name and duration must reach the demo-over screen again,
        // because the time already played is kept.
        app = PlayerFixture.play(RecordingMIDlet.class, "MIDlet-Name", "Timed", "MPP-Demo-Duration", "2");
        waitForDemoOver(app);
        stop(app);
    }

    @Test
    public void aDemoOfTwoUsesRunsTwiceEvenWhenTheJadLiftsTheLimit() throws Exception {
        // Two uses are allowed, so each of these two starts runs for 200 ms without the demo-over
        // screen.
        for (int i = 0; i < 2; i++) {
            PowerPlayerApp app = start(RecordingMIDlet.class, "MIDlet-Name", "Twice", "MPP-Demo-Uses", "2");
            Thread.sleep(200);
            assertFalse(controller(app).isDemoOverDisplayed());
            stop(app);
        }
        // The third run raises MPP-Demo-Uses to 9, yet the test expects the demo to be over, so
        // the two uses already spent still count against the first limit.
        PowerPlayerApp app = PlayerFixture.play(RecordingMIDlet.class, "MIDlet-Name", "Twice", "MPP-Demo-Uses", "9");
        waitForDemoOver(app);
        stop(app);
    }

    @Test
    public void tokensSetByTheMIDletAreSpent() throws Exception {
        PowerPlayerApp app = start(RecordingMIDlet.class, "MIDlet-Name", "Tokens");
        RecordingMIDlet midlet = RecordingMIDlet.last;
        // Trace: setTokens/2 and one use leave 1; setTokens/5 must not reset that, since the demo
        // is not yet expired but one more use expires it.
        midlet.platformRequest("mppdemo://setTokens/2");
        midlet.platformRequest("mppdemo://useToken");
        midlet.platformRequest("mppdemo://setTokens/5");
        assertFalse(controller(app).getDemoHandler().isExpired());
        midlet.platformRequest("mppdemo://useToken");
        assertTrue(controller(app).getDemoHandler().isExpired());
        waitForDemoOver(app);
        stop(app);
    }

    @Test
    public void aMIDletThatIsNoDemoExitingInASkinSaysNothingOfADemo() throws Exception {
        // A skin is written and named by a system property before start; the property is cleared
        // right after, so later tests start without it.
        System.setProperty("mpp.player.skin", TestSkin.write());
        PowerPlayerApp app = start(RecordingMIDlet.class, "MIDlet-Name", "Full");
        System.clearProperty("mpp.player.skin");
        // The MIDlet has no demo attributes and exits by itself; the player still shows its
        // closing panel, whose text must not mention a demo.
        RecordingMIDlet.last.notifyDestroyed();
        waitForDemoOver(app);
        String message = ((JTextArea) find(controller(app).getDemoOverPanel(), JTextArea.class, null)).getText();
        assertFalse(message, message.toLowerCase().contains("demo"));
        stop(app);
    }

    @Test
    public void theCountersReachTheFileAsTheyChangeSoAKillLosesNoMore() throws Exception {
        // A 60-second limit and 3 tokens, with one token used at once.
        PowerPlayerApp app = start(RecordingMIDlet.class, "MIDlet-Name", "Killed", "MPP-Demo-Duration", "60", "MPP-Demo-Tokens", "3");
        RecordingMIDlet.last.platformRequest("mppdemo://useToken");
        waitUntil(new Callable() {
            public Object call() {
                // Reads the stored preferences for the name directly while the player still runs;
                // 3 tokens minus 1 used gives 2 left, and some played time must already be stored.
                Properties kept = DatabaseAdapter.readPreferencesAsProperties("Killed", null);
                return Boolean.valueOf("2".equals(kept.getProperty("MPP-Demo-Tokens-Left")) && kept.getProperty("MPP-Demo-Time-Played") != null);
            }
        });
        stop(app);
    }

    @Test
    public void theBuyButtonShowsThePurchaseWhichTheStoreRefuses() throws Exception {
        // A one-second demo, so the demo-over panel and its Buy button appear quickly.
        final PowerPlayerApp app = start(RecordingMIDlet.class, "MIDlet-Name", "Shop", "MPP-Demo-Duration", "1");
        waitForDemoOver(app);
        click(controller(app).getDemoOverPanel().getBuyButton());
        PurchasePanel purchase = (PurchasePanel) find(controller(app).getPlayerPanel(), PurchasePanel.class, null);
        // The billing stub refuses the purchase unless set otherwise, so the purchase panel shows
        // a not purchased message.
        click((JButton) find(purchase, JButton.class, "Buy"));
        assertTrue(((JTextArea) find(purchase, JTextArea.class, null)).getText().contains("not purchased"));
        click((JButton) find(purchase, JButton.class, "Close"));
        // Close must remove the purchase panel from the player panel.
        assertTrue(find(controller(app).getPlayerPanel(), PurchasePanel.class, null) == null);

        // With nothing bought, a purchase check leaves the sidebar's Buy This Game button in
        // place.
        controller(app).getPurchaseHandler().checkForPurchase();
        assertTrue(find(controller(app).getSidebarPanel(), JButton.class, "Buy This Game") != null);
        // Marks the game bought in the billing stub, after which the sidebar must show a Free
        // button; the finally resets the flag so other tests see the game unbought.
        BillingService.setPurchased("Shop", true);
        try {
            controller(app).getPurchaseHandler().checkForPurchase();
            assertTrue(find(controller(app).getSidebarPanel(), JButton.class, "Free") != null);
        } finally {
            BillingService.setPurchased("Shop", false);
        }
        stop(app);
    }
}
