/*
 * Tests ReqSelector, which lets one page URL show a given ad, or a given customer, in only one of
 * its slots. insert takes the page URL, slot id, ad id, customer and a flag, and returns false to
 * refuse.
 */
package cn.melneria.aos;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rule that one page shows an ad, or a customer, once.
 */
public class ReqSelectorTest {

    @Test
    public void anotherSlotOfThePageRefusesTheSameAdOrCustomer() {
        ReqSelector selector = new ReqSelector();
        assertTrue(selector.insert("http://site/a", "slot.1", 1, "cA", false));
        // Ad 1 already sits in slot.1 of this page, so slot.2 is refused; an empty customer does
        // not avoid the ad check.
        assertFalse(selector.insert("http://site/a", "slot.2", 1, "", false));
        selector.rollBack("http://site/a");
        // The slot.1 entry survives rollBack, and its customer cA blocks ad 2.
        assertFalse(selector.insert("http://site/a", "slot.2", 2, "cA", false));
        selector.rollBack("http://site/a");
        assertTrue(selector.insert("http://site/a", "slot.2", 3, "cB", false));
        // Another page URL starts with no entries.
        assertTrue(selector.insert("http://site/b", "slot.2", 1, "cA", false));
    }

    @Test
    public void theSameSlotReplacesItsEntry() {
        ReqSelector selector = new ReqSelector();
        assertTrue(selector.insert("http://site/a", "slot.1", 1, null, false));
        // Inserting into the same slot again is accepted.
        assertTrue(selector.insert("http://site/a", "slot.1", 1, null, false));
        assertTrue(selector.insert("http://site/a", "slot.2", 2, null, false));
        // slot.1 accepts ad 2 although slot.2 already holds ad 2.
        assertTrue(selector.insert("http://site/a", "slot.1", 2, null, false));
    }

    @Test
    public void noPageAcceptsAndAnAdIdOfMinusOneRefuses() {
        ReqSelector selector = new ReqSelector();
        // A null page URL or a null slot id is accepted, while ad id -1 is refused.
        assertTrue(selector.insert(null, "slot.1", 1, null, false));
        assertTrue(selector.insert("http://site/a", null, 1, null, false));
        assertFalse(selector.insert("http://site/a", "slot.1", -1, null, false));
    }
}
