/*
 * Checks the rules lcdui items keep without a display: TextField constraints and maximum size,
 * selection in exclusive and multiple choices, and the timeout and commands of an Alert. It reuses
 * the delegate GraphicsTest sets up.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

public class ItemRulesTest {

    @BeforeClass
    public static void setUpDelegate() {
        GraphicsTest.setUpDelegate();
    }

    @Test
    public void textConstraintsAndMaximumSize() {
        // With a maximum of 4, "1a" has a letter, "12345" has five characters and "1-2" has a
        // minus that is not leading.
        TextField numeric = new TextField("n", "-12", 4, TextField.NUMERIC);
        assertFalse(numeric._validate("1a"));
        assertFalse(numeric._validate("12345"));
        assertFalse(numeric._validate("1-2"));
        TextField decimal = new TextField("d", "", 10, TextField.DECIMAL | TextField.PASSWORD);
        assertTrue(decimal._validate("-1.5"));
        assertFalse(decimal._validate("1.5.2"));
        assertTrue(new TextField("p", "", 20, TextField.PHONENUMBER)._validate("+1 (555) 12*#"));
        assertFalse(new TextField("p", "", 20, TextField.PHONENUMBER)._validate("555a"));
        try {
            // The rejected string leaves "-12" in place, which the insert below builds on.
            numeric.setString("abc");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Position 3 is the end of "-12", and the result fills all 4 characters.
        numeric.insert("3", 3);
        assertEquals("-123", numeric.getString());
    }

    @Test
    public void exclusiveChoicesKeepExactlyOneSelection() {
        ChoiceGroup exclusive = new ChoiceGroup("e", Choice.EXCLUSIVE, new String[] {"a", "b", "c"}, null);
        assertEquals(0, exclusive.getSelectedIndex());
        // Clearing the selected choice of an exclusive group is ignored, so 2 stays selected.
        exclusive.setSelectedIndex(2, true);
        exclusive.setSelectedIndex(2, false);
        assertEquals(2, exclusive.getSelectedIndex());
        // Deleting the selected last choice moves the selection to the new last, index 1.
        exclusive.delete(2);
        assertEquals(1, exclusive.getSelectedIndex());

        List multiple = new List("m", Choice.MULTIPLE, new String[] {"a", "b"}, null);
        assertEquals(-1, multiple.getSelectedIndex());
        multiple.setSelectedFlags(new boolean[] {true, true});
        boolean[] flags = new boolean[2];
        assertEquals(2, multiple.getSelectedFlags(flags));
    }

    @Test
    public void alertTimeoutAndCommands() {
        Alert alert = new Alert("a");
        assertEquals(alert.getDefaultTimeout(), alert.getTimeout());
        // A new alert holds only DISMISS_COMMAND, and the first added command replaces it, leaving
        // one.
        assertEquals(Alert.DISMISS_COMMAND, alert._getCommands().elementAt(0));
        alert.addCommand(new Command("Yes", Command.OK, 1));
        assertEquals(1, alert._getCommands().size());
        alert.addCommand(new Command("No", Command.CANCEL, 1));
        // A second command turns the timeout to FOREVER.
        assertEquals(Alert.FOREVER, alert.getTimeout());
        try {
            // An interactive gauge is refused as an indicator.
            alert.setIndicator(new Gauge(null, true, 10, 0));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
