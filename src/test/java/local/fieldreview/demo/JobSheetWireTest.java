/*
 * Checks that once a markup's local change is captured into the outbox, applying a remote edit of
 * that same markup from another actor fails with a JSONException carrying a user-facing message.
 * It also checks that capturing again afterwards leaves the outbox unchanged and the applied count
 * at zero.
 */
package local.fieldreview.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class JobSheetWireTest {
    @Test public void refusedEventLeavesNoStaleQueueBehind() throws Exception {
        JobBook.Person owner = new JobBook.Person(3, "Olga", JobBook.Role.OWNER);
        JobSheets book = new JobSheets();
        book.add("s1", "plan-1", "A-101");
        Review.Mark mark = new Review.Mark(new float[] {10, 20}, "Check duct");
        book.review().add(mark, false);
        JobSheetWire.capture(book, owner);
        // A copy of the outbox taken right after the first capture, compared after the refused
        // apply to show that no entry was added or dropped.
        ArrayList<String> queued = new ArrayList<>(book.outbox);
        JSONObject edit = new JSONObject().put("sequence", 1).put("type", "edit").put("op", "other")
                .put("sheet", "s1").put("id", mark.wireId).put("text", "Moved").put("version", 2)
                .put("actor", 9);
        try {
            JobSheetWire.apply(book, edit, owner);
            fail("a local change of the same markup is still queued");
        } catch (JSONException expected) {
            assertEquals("Another device changed this markup. The local change is still saved.",
                    expected.getMessage());
        }
        JobSheetWire.capture(book, owner);
        assertEquals(queued, book.outbox);
        assertEquals(0, book.applied);
    }
}
