/*
 * Turns local review changes into queued JSON operations and folds numbered server events back
 * into a review. Both directions share the review's PilotData to stay in step. capture compares
 * each mark's latest event with what was already captured and appends new operations to the
 * outbox. It does the same for super notes and the reviewer's seen position. apply accepts server
 * events strictly in order and drops the outbox entry whose op id an event echoes, rebuilding
 * content only from events sent by other devices. The arrivals map links each server sequence to a
 * local review sequence so acknowledgements can be translated.
 */
package local.fieldreview.demo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PilotWire {
  private PilotWire() {}

  /**
   * Works on a new PilotData built from review.pilot and returns it, but still sets writer on the
   * review's marks in place.
   */
  static Review.PilotData capture(Review review, String asset, JobBook.Person author)
      throws JSONException {
    Review.PilotData data = new Review.PilotData(review.pilot);
    // A different asset starts a new sheet. The plan operation names the old sheet as its base,
    // and per-mark tracking is reset so every mark is sent again as new.
    if (!asset.equals(data.asset)) {
      String sheet = UUID.randomUUID().toString();
      queue(data, operation("plan").put("base", data.sheet).put("sheet", sheet).put("asset", asset));
      data.asset = asset;
      data.sheet = sheet;
      data.captured.clear();
      data.versions.clear();
      data.arrivals.clear();
      data.acknowledged = 0;
    }
    for (Review.Mark mark : review.marks) {
      if (mark.arrived <= 0) continue;
      String id = mark.wireId;
      // captured holds the latest event already sent or received for this wire id; null means the
      // mark has never gone out.
      Integer captured = data.captured.get(id);
      int version;
      if (captured == null) {
        mark.writer = author.id;
        JSONArray xy = new JSONArray();
        // xy is read as x,y pairs, and stride is ceil(length/20000) whole pairs, so at most about
        // 10000 points are sent. Example: 50000 floats give ceil 3 and stride 6, so every third
        // point is sent.
        int stride = Math.max(1, (mark.xy.length + 19999) / 20000) * 2;
        for (int index = 0; index < mark.xy.length; index += stride)
          xy.put(mark.xy[index]).put(mark.xy[index + 1]);
        // Keep the final point when the stride skips it.
        if ((mark.xy.length - 2) % stride != 0)
          xy.put(mark.xy[mark.xy.length - 2]).put(mark.xy[mark.xy.length - 1]);
        // A new mark is sent in full as version 1. Its later edits and removal follow as separate
        // operations with rising base versions.
        JSONObject created = operation("mark").put("sheet", data.sheet).put("id", id)
            .put("xy", xy)
            .put("kind", mark.kind() == null ? JSONObject.NULL : mark.kind().name())
            .put("recorded", mark.recorded).put("workDate", mark.dated())
            .put("completed", mark.completed)
            .put("photoCaptured", mark.photoCaptured == null ? null
                : new JSONObject(mark.photoCaptured))
            .put("note", mark.note).put("photos", new JSONArray(mark.photos()))
            .put("token", mark.superNoteToken);
        if (mark.kind() == null && mark.strokeSize > 0)
          created.put("strokeSize", mark.strokeSize);
        queue(data, created);
        // Recording the token keeps the super-note loop below from sending this note a second
        // time.
        if (mark.superNoteToken != null) data.notes.add(mark.superNoteToken);
        version = 1;
      } else if (captured != mark.latestEvent()) {
        version = data.versions.get(id);
      } else continue;

      for (Review.NoteEdit edit : mark.editsThrough(review.sequence)) {
        // Edits at or before the captured event were already sent. Each later one is based on the
        // version it follows. Example: stored version 3 and two new edits give bases 3 and 4 and
        // store 5.
        if (captured != null && edit.sequence <= captured) continue;
        queue(data, operation("edit").put("sheet", data.sheet).put("id", id)
            .put("base", version++).put("text", edit.text)
            .put("recorded", edit.recorded <= 0 ? null : edit.recorded));
      }
      // A removal is sent for a new mark, or when it is newer than the captured event. Undone
      // removals are flagged quiet and carry the undo time.
      if (mark.removed > 0 && (captured == null || mark.removed > captured)) {
        queue(data, operation("remove").put("sheet", data.sheet).put("id", id)
            .put("base", version++).put("text", mark.removalReason)
            .put("quiet", mark.undone ? true : null)
            .put("recorded", mark.undone && mark.undoneAt > 0 ? mark.undoneAt : null));
      }
      // The next capture compares against these two maps.
      data.versions.put(id, version);
      data.captured.put(id, mark.latestEvent());
    }

    for (Review.SuperNote note : review.superNotesFor(author.id, false)) {
      // Non-foremen send each of their own super notes once, deduplicated by data.notes against
      // notes already sent or received. Foremen instead send one read receipt per note they have
      // read, deduplicated by data.read.
      if (author.role != JobBook.Role.FOREMAN && note.author == author.id
          && data.notes.add(note.token)) {
        queue(data, operation("note").put("token", note.token).put("text", note.text)
            .put("workDate", note.dated()).put("recorded", note.recorded));
      }
      if (author.role == JobBook.Role.FOREMAN && note.readBy.contains(author.id)
          && data.read.add(note.token)) {
        queue(data, operation("read").put("token", note.token));
      }
    }
    int reviewer = author.reviewer();
    // A reviewer of 0 sends no acknowledgement. Otherwise one is queued only when the seen
    // position passed the last acknowledged one, naming the last server sequence applied here.
    if (reviewer != 0 && review.seen(reviewer) > data.acknowledged) {
      queue(data, operation("ack").put("sheet", data.sheet).put("through", data.applied));
      data.acknowledged = review.seen(reviewer);
    }
    return data;
  }

  /**
   * The returned review may be a new object after a sheet change, so callers must use it.
   * data.applied advances only at the end, so an event that throws is not counted.
   */
  static Review apply(Review review, JSONObject message, JobBook.Person user)
      throws JSONException {
    if (review.pilot == null) review.pilot = new Review.PilotData();
    Review.PilotData data = review.pilot;
    int sequence = message.getInt("sequence");
    String token = message.optString("token", null);
    String type = message.getString("type");
    // Already applied events are ignored and a gap is refused, so events must be applied one by
    // one in sequence order.
    if (sequence <= data.applied) return review;
    if (sequence != data.applied + 1) throw new JSONException("Missing sync event");
    // Remove only the queued envelope with the same op id.
    boolean confirmed = false;
    // A match means this device sent the event; its content is already local, so only bookkeeping
    // runs for it.
    for (Iterator<String> queue = data.outbox.iterator(); queue.hasNext(); ) {
      if (new JSONObject(queue.next()).getString("op")
          .equals(message.getString("op"))) { queue.remove(); confirmed = true; break; }
    }
    String sheet = message.optString("sheet", "");
    // Also runs when the sheet id is unchanged; then only the tracking below is reset and the
    // review is kept.
    if ("plan".equals(type) && !confirmed) {
      if (!data.sheet.equals(sheet)) {
        // A new sheet id starts a fresh review; refuse while local work is unsent.
        for (String queued : data.outbox) {
          JSONObject pending = new JSONObject(queued);
          if ("plan".equals(pending.getString("type"))
              || data.sheet.equals(pending.optString("sheet", null)))
            throw new JSONException("The server plan changed. This device still has unsent work.");
        }
        // The replacement keeps super notes and the same PilotData, so outbox, applied sequence
        // and note sets survive the switch.
        Review reset = new Review();
        reset.keepSuperNotesFrom(review);
        reset.pilot = data;
        review = reset;
      }
      data.sheet = sheet;
      data.asset = message.getString("asset");
      data.captured.clear();
      data.versions.clear();
      data.arrivals.clear();
      data.acknowledged = 0;
    }
    // Mark events with a token carry a super note, whose text is read from note instead of text.
    if ("note".equals(type) || ("mark".equals(type) && token != null)) {
      if (!confirmed) {
        Review.SuperNote note = new Review.SuperNote(token, message.getInt("actor"),
            message.getString("note".equals(type) ? "text" : "note"), recipients(message));
        note.workDate = optionalText(message, "workDate");
        note.recorded = message.optLong("recorded");
        review.receiveSuperNote(note);
      } else {
        // Adopt the server's recipient list.
        Review.SuperNote open = review.superNote(token);
        if (open != null) {
          open.recipients.clear();
          open.recipients.addAll(recipients(message));
        }
      }
      // Recording the token stops capture from sending this note back out.
      data.notes.add(token);
    }
    // Read receipts from other actors change nothing here but still count as applied.
    if ("read".equals(type) && message.getInt("actor") == user.id) {
      Review.SuperNote note = review.superNote(token);
      if (note != null) note.readBy.add(user.id);
      data.read.add(token);
    }
    // Content changes apply only when they came from another device and target the current sheet;
    // other events are counted without effect.
    if (!confirmed && sheet.equals(data.sheet)) switch (type) {
      case "mark": {
        JSONArray array = message.getJSONArray("xy");
        float[] xy = new float[array.length()];
        for (int index = 0; index < xy.length; index++) xy[index] = (float) array.getDouble(index);
        ArrayList<String> photos = new ArrayList<>();
        JSONArray encoded = message.getJSONArray("photos");
        for (int index = 0; index < encoded.length(); index++)
          photos.add(encoded.getString(index));
        Review.Mark mark = new Review.Mark(xy, optionalText(message, "note"),
            message.isNull("kind") ? null : Review.PinKind.valueOf(message.getString("kind")),
            photos);
        mark.writer = message.getInt("actor");
        // A FOREMAN role stores author 0; otherwise the author is the sending actor.
        mark.author = "FOREMAN".equals(message.getString("role")) ? 0 : mark.writer;
        mark.wireId = message.getString("id");
        mark.superNoteToken = token;
        mark.recorded = message.getLong("recorded");
        mark.workDate = optionalText(message, "workDate");
        mark.completed = message.optBoolean("completed");
        // Stroke size is kept only for freehand marks and only in 1 to 120.
        int strokeSize = message.optInt("strokeSize");
        if (mark.kind() == null && strokeSize > 0 && strokeSize <= 120)
          mark.strokeSize = strokeSize;
        // Capture times are kept only for photos listed in this event.
        JSONObject captureTimes = message.optJSONObject("photoCaptured");
        if (captureTimes != null) {
          mark.photoCaptured = new HashMap<>();
          for (String photo : photos)
            if (captureTimes.has(photo)) mark.photoCaptured.put(photo, captureTimes.getString(photo));
        }
        review.add(mark, false);
        // The server's version becomes the base of this device's next edit or removal of the mark.
        data.captured.put(mark.wireId, mark.latestEvent());
        data.versions.put(mark.wireId, message.getInt("version"));
        break;
      }
      case "edit":
      case "remove": {
        String wire = message.getString("id");
        // Another accepted envelope must not erase an unsent local change.
        for (String queued : data.outbox)
          if (wire.equals(new JSONObject(queued).optString("id")))
            throw new JSONException("Another device changed this markup. The local change is still saved.");
        // If no mark has this wire id, the event changes nothing but still counts as applied.
        for (Review.Mark mark : review.marks) {
          if (!wire.equals(mark.wireId)) continue;
          if ("edit".equals(type)) review.receiveEdit(mark, message.getString("text"),
              message.optLong("recorded"));
          else {
            review.receiveRemoval(mark, optionalText(message, "text"),
                message.optBoolean("quiet"));
            // An absent recorded time gives 0.
            if (mark.undone) mark.undoneAt = message.optLong("recorded");
          }
          data.captured.put(wire, mark.latestEvent());
          data.versions.put(wire, message.getInt("version"));
          break;
        }
        break;
      }
      case "ack":
        // Acknowledge only what had arrived by the acknowledged sequence.
        if (message.getInt("actor") == user.id) {
          // Example: arrivals {5→12, 8→15} and through 7 pick entry 5, so the reviewer is
          // acknowledged through local sequence 12 only.
          Map.Entry<Integer, Integer> seen = data.arrivals.floorEntry(message.getInt("through"));
          if (seen != null) {
            review.acknowledge(user.reviewer(), seen.getValue());
            data.acknowledged = review.seen(user.reviewer());
          }
        }
    }
    data.applied = sequence;
    // Records the local sequence reached after this event, for later ack events.
    data.arrivals.put(sequence, review.sequence);
    return review;
  }

  /**
   * A missing key and JSON null both give null.
   */
  private static String optionalText(JSONObject payload, String key) throws JSONException {
    return payload.isNull(key) ? null : payload.getString(key);
  }

  /**
   * The recipients array is required; a missing array or a non-integer entry throws.
   */
  private static List<Integer> recipients(JSONObject payload) throws JSONException {
    JSONArray encoded = payload.getJSONArray("recipients");
    ArrayList<Integer> recipients = new ArrayList<>();
    for (int index = 0; index < encoded.length(); index++) recipients.add(encoded.getInt(index));
    return recipients;
  }

  /**
   * The random op id is what apply matches to recognise this device's own events.
   */
  private static JSONObject operation(String type) throws JSONException {
    return new JSONObject().put("type", type).put("op", UUID.randomUUID().toString());
  }

  /**
   * Operations are stored as strings and parsed again in apply.
   */
  private static void queue(Review.PilotData data, JSONObject operation) {
    data.outbox.add(operation.toString());
  }
}
