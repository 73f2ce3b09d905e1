/*
 * Tests DictionaryLookup against the dictionary files shipped in the jar. Each test builds a
 * lookup from a word, a dictionary base name and an extension, and calls lookup() once. It then
 * checks the returned Hashtable, and the state the call left behind, through isFound() and
 * getException().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/** The rules of DictionaryLookup, on the dictionary that the jar ships. */
public class DictionaryLookupTest {

    @Test
    public void eachMissingOrEmptyInputGivesItsOwnMessageAndOnlyTheFirstIsKept() {
        // Each row holds a word, a dictionary name, an extension and the expected message, with
        // only one field bad per row, so every message is tied to the single field that caused it.
        String[][] cases = {
            {null, "enggb", "dat", "No any english word to search !"},
            {"  ", "enggb", "dat", "No any english word to search !"},
            {"apple", null, "dat", "No dictionary file specified !"},
            {"apple", " ", "dat", "Dictionary Filename can't be empty !"},
            {"apple", "enggb", null, "No dictionary file extension specified !"},
            {"apple", "enggb", " ", "Dictionary Filename extension can't be empty !"},
        };
        for (int i = 0; i < cases.length; i++) {
            DictionaryLookup dl = new DictionaryLookup(cases[i][0], cases[i][1], cases[i][2]);
            // Bad input gives a null result rather than a throw, so the cause is only visible
            // afterwards through getException().
            assertNull(dl.lookup());
            // the later steps fail too, on the bad path they build, but keep the first message
            assertEquals(cases[i][3], dl.getException().getMessage());
        }
    }

    @Test
    public void exactMatchReturnsOnlyThatEntryEvenAfterPartialMatches() {
        // "applesauce" comes before "apple" in enggba.dat
        DictionaryLookup dl = new DictionaryLookup("apple", "enggb", "dat");
        // The word is spelt out in full, so isFound() is set and the earlier prefix hit
        // "applesauce" must not appear in the table.
        Hashtable results = dl.lookup();
        assertTrue(dl.isFound());
        assertEquals(1, results.size());
        assertEquals("苹果", results.get("apple"));
    }

    @Test
    public void partialMatchesAreReturnedOnlyWithoutAnExactOne() {
        DictionaryLookup dl = new DictionaryLookup("appl", "enggb", "dat");
        Hashtable results = dl.lookup();
        assertFalse(dl.isFound());
        // No entry equals "appl", so every word starting with it counts, "apple" included: four in
        // all, the same words the MIDlet test lists.
        assertEquals(4, results.size());
        assertTrue(results.containsKey("applesauce") && results.containsKey("apply"));
    }

    @Test
    public void ofDuplicateEntriesTheFirstTranslationIsKept() {
        // enggbb.dat holds "bank" twice: first 银行, then 河岸
        Hashtable results = new DictionaryLookup("ban", "enggb", "dat").lookup();
        // The two "bank" lines collapse into one Hashtable key, so "ban" yields three entries, not
        // four.
        assertEquals(3, results.size());
        assertEquals("银行", results.get("bank"));
    }

    @Test
    public void nothingMatchedGivesNullAndNoException() {
        DictionaryLookup dl = new DictionaryLookup("qwerty", "enggb", "dat");
        // Finding nothing is not an error: the result is null but getException() stays null,
        // unlike the validation failures above.
        assertNull(dl.lookup());
        assertNull(dl.getException());
        assertFalse(dl.isFound());
    }
}
