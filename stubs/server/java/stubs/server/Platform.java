// Stand-in for the platform API (papi) and the LRS: users, catalogue, enrolments, tasks, certificates and xAPI state, kept in memory.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static stubs.server.StubServer.Fail;
import static stubs.server.StubServer.Reply;
import static stubs.server.StubServer.Req;
import static stubs.server.StubServer.empty;
import static stubs.server.StubServer.json;
import static stubs.server.StubServer.str;

final class Platform {
    final JsonArray fields, categories, certifications, certificates;
    final JsonObject tasks, attachments;
    final List<JsonObject> users = new ArrayList<>(), items = new ArrayList<>();
    /** SetUser create jobs, answered by status/<id> */
    final Map<String, JsonObject> jobs = new HashMap<>();
    /** LRS Authorization value handed out by SignIn → user */
    final Map<String, JsonObject> lrsTokens = new HashMap<>();
    final List<JsonObject> statements = new ArrayList<>();
    /** agent (mbox) → {activityId: {stateId: {document, documentType, timestamp}}} */
    final Map<String, JsonObject> agentStates = new HashMap<>();

    Platform(JsonObject people, JsonObject catalogue) {
        fields = people.getAsJsonArray("fields");
        for (JsonElement u : people.getAsJsonArray("users")) users.add(u.getAsJsonObject());
        for (JsonElement i : catalogue.getAsJsonArray("items")) items.add(i.getAsJsonObject());
        categories = catalogue.getAsJsonArray("categories");
        tasks = catalogue.getAsJsonObject("tasks");
        attachments = catalogue.getAsJsonObject("attachments");
        certifications = catalogue.getAsJsonArray("certifications");
        certificates = catalogue.getAsJsonArray("certificates");
    }

    // ---- lookups

    /** Any of the names the app uses for one learner: username, mail, SignIn userId or profile ref. */
    JsonObject user(String id) {
        if (id.isBlank()) return null;
        for (JsonObject u : users)
            if (id.equalsIgnoreCase(str(u, "username")) || id.equalsIgnoreCase(str(u.getAsJsonObject("profile"), "mail"))
                    || id.equals(str(u, "userId")) || id.equals(str(u, "ref"))) return u;
        return null;
    }

    JsonObject needUser(String id) {
        JsonObject u = user(id);
        if (u == null) throw new Fail(404, "User not found: " + id);
        return u;
    }

    JsonObject ssoUser(String connection) {
        for (JsonObject u : users) if (connection.equals(str(u, "sso"))) return u;
        return null;
    }

    JsonObject item(String id) {
        for (JsonObject i : items) if (str(i, "Id").equals(id)) return i;
        throw new Fail(404, "No such item: " + id);
    }

    static String now() { return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(); }

    static JsonObject obj(JsonObject parent, String key) {
        if (!parent.has(key)) parent.add(key, new JsonObject());
        return parent.getAsJsonObject(key);
    }

    static JsonObject of(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], StubServer.GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    // ---- papi

    Reply papi(Req r) {
        JsonObject body = r.json(), p = r.params();
        String path = r.path.substring(1);
        if (path.startsWith("status/")) {
            JsonObject job = jobs.get(path.substring(7));
            if (job == null) throw new Fail(404, "No such job");
            return json(job);
        }
        switch (path) {
            case "ValidateCredentials": {
                JsonObject u = user(str(p, "username").trim());
                String status = u == null ? "NotFound" : !str(u, "status").equals("Active") ? str(u, "status")
                        : str(u, "password").equals(str(p, "password")) ? "Success" : "InvalidPassword";
                return json(of("status", status, "userId", u == null ? "" : str(u, "userId")));
            }
            case "SignIn": {
                JsonObject u = needUser(str(p, "username"));
                String token = "Basic " + Base64.getEncoder().encodeToString((str(u, "ref") + ":" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8));
                lrsTokens.put(token, u);
                JsonObject prof = u.getAsJsonObject("profile");
                JsonObject agent = of("objectType", "Agent", "name", str(prof, "forename") + " " + str(prof, "surname"), "mbox", "mailto:" + str(prof, "mail"));
                JsonObject lrs = of("endpoint", str(StubServer.services, "lrs-endpoint"), "authToken", token, "agent", agent.toString());
                return json(of("scope", StubServer.scopeHost(r), "userId", str(u, "userId"), "userName", str(u, "username"), "lrsConfig", lrs));
            }
            case "GetUser": {
                JsonObject u = needUser(str(p, "uid")), profile = u.getAsJsonObject("profile").deepCopy();
                profile.addProperty("username", str(u, "username"));
                return json(of("params", of("uid", str(u, "username"), "ref", str(u, "ref")), "profile", profile));
            }
            case "ProfileFields":
                return json(of("Fields", fields));
            case "SetUser":
                return setUser(body, p);
            case "ResetPassword":
                needUser(str(p, "uid"));
                return empty(200);
            case "GetCatalogue":
                return json(catalogue(user(str(p, "uid"))));
            case "EnrolLearner":
            case "UnenrolLearner": {
                JsonObject u = needUser(str(p, "uid")), it = item(str(p, "ref").split(":")[1]);
                JsonObject enrolment = obj(u, "enrolment");
                String mode = str(it, "EnrolmentMode"), id = str(it, "Id");
                if (path.equals("UnenrolLearner")) enrolment.remove(id);
                else if (mode.equals("EnrollmentWithoutSelfEnrollment")) throw new Fail(403, "Self-enrolment is not allowed for this item");
                else if (!mode.equals("NotRequired")) enrolment.addProperty(id, mode.equals("RequiredWithAdminApprover") ? "PendingAdminApproval" : "Enrolled");
                return empty(200);
            }
            case "SetUserEventInterest":
                obj(needUser(str(p, "uid")), "enrolment").addProperty(str(item(str(p, "ref")), "Id"), "PendingAdminApproval");
                return empty(200);
            case "SetUserSessionEnrollment":
                return sessionEnrolment(needUser(str(p, "uid")), str(p, "ref"), str(p, "status"));
            case "SetUserContentStatus":
                obj(needUser(str(p, "uid")), "completion").addProperty(str(item(str(p, "ref")), "Id"), str(p, "status"));
                return empty(200);
            case "GetAttachments": {
                JsonArray out = new JsonArray();
                JsonArray list = attachments.getAsJsonArray(str(p, "ref"));
                if (list != null) for (JsonElement a : list) out.add(of("name", str(a, "name"), "launchPath", str(a, "launchPath")));
                return json(out);
            }
            case "LearnerCertificates":
                return json(certificates(needUser(str(p, "uid"))));
            case "LearnerCertificate":
                return certificatePdf(needUser(str(p, "uid")), str(p, "ref"));
            case "RegisterDevice": {
                JsonObject u = needUser(str(p, "uid"));
                obj(u, "devices").add(str(p, "token"), of("platform", str(p, "platform"), "name", str(p, "name"), "registered", now()));
                return empty(200);
            }
            case "tasks/GetTask":
                return json(task(needUser(str(p, "learner_id")), item(str(p, "task_id"))));
            case "tasks/SetTask":
                return setTask(needUser(str(p, "learner_id")), item(str(p, "task_id")), str(p, "action"), body, p);
            default:
                throw new Fail(404, "No such call: " + path);
        }
    }

    Reply setUser(JsonObject body, JsonObject p) {
        JsonObject profile = body.has("profile") ? body.getAsJsonObject("profile") : new JsonObject();
        if (str(p, "action").equals("update")) {
            JsonObject stored = needUser(str(p, "uid")).getAsJsonObject("profile");
            for (Map.Entry<String, JsonElement> e : profile.entrySet()) stored.add(e.getKey(), e.getValue());
            return empty(200);
        }
        String id = UUID.randomUUID().toString(), username = str(profile, "username");
        if (username.isBlank() || user(username) != null) {
            jobs.put(id, of("status", 3, "message", username.isBlank() ? "A username is needed" : "The username " + username + " is already in use"));
        } else {
            int n = 1001 + users.size();
            JsonObject stored = profile.deepCopy();
            stored.remove("username");
            users.add(of("username", username, "password", str(body.getAsJsonObject("password"), "value"), "status", "Active",
                    "userId", "u-" + n, "ref", "L" + n, "profile", stored));
            jobs.put(id, of("status", 2, "message", "Account created for " + username));
        }
        return empty(202).header("Location", "/status/" + id);
    }

    // ---- catalogue

    JsonObject catalogue(JsonObject u) {
        JsonArray out = new JsonArray();
        for (JsonObject it : items) {
            JsonObject v = it.deepCopy();
            v.addProperty("Completion", completion(it, u));
            v.addProperty("Enrolment", enrolment(it, u));
            if (v.has("Sessions")) for (JsonElement s : v.getAsJsonArray("Sessions")) {
                JsonObject session = s.getAsJsonObject();
                String mine = u == null ? "" : str(obj(u, "sessions"), str(session, "Id"));
                session.addProperty("Enrolment", mine.isEmpty() ? "NotEnrolled" : "Enrolled");
                session.addProperty("Status", mine.equals("Enrolled") ? "Attending" : mine.isEmpty() ? "NotAttending" : mine);
                session.addProperty("AvailableSeats", freeSeats(session));
            }
            out.add(v);
        }
        return of("Categories", categories, "Items", out);
    }

    /** A curriculum is done when its required entries are; anything else follows the learner's record. */
    String completion(JsonObject it, JsonObject u) {
        if (u == null) return "NotAttempted";
        if (it.has("Entries")) {
            boolean all = true, any = false;
            for (JsonElement e : it.getAsJsonArray("Entries")) {
                String c = completion(item(str(e, "ItemId")), u);
                any |= !c.equals("NotAttempted");
                all &= c.equals("Completed") || !e.getAsJsonObject().get("IsRequiredForCompletion").getAsBoolean();
            }
            return all ? "Completed" : any ? "Attempted" : "NotAttempted";
        }
        String c = str(obj(u, "completion"), str(it, "Id"));
        return c.isEmpty() ? "NotAttempted" : c;
    }

    String enrolment(JsonObject it, JsonObject u) {
        if (str(it, "EnrolmentMode").equals("NotRequired")) return "NotRequired";
        String e = u == null ? "" : str(obj(u, "enrolment"), str(it, "Id"));
        return e.isEmpty() ? "NotEnrolled" : e;
    }

    int freeSeats(JsonObject session) {
        int taken = 0;
        for (JsonObject u : users) if (obj(u, "sessions").has(str(session, "Id"))) taken++;
        return Math.max(0, session.get("Seats").getAsInt() - taken);
    }

    Reply sessionEnrolment(JsonObject u, String sessionId, String status) {
        for (JsonObject it : items) if (it.has("Sessions")) for (JsonElement s : it.getAsJsonArray("Sessions")) {
            if (!str(s, "Id").equals(sessionId)) continue;
            JsonObject mine = obj(u, "sessions");
            if (status.equals("Enrolled")) {
                if (!mine.has(sessionId) && freeSeats(s.getAsJsonObject()) == 0) throw new Fail(409, "The session is full");
                mine.addProperty(sessionId, "Enrolled");
                obj(u, "enrolment").addProperty(str(it, "Id"), "Enrolled");
            } else {
                mine.remove(sessionId);
                boolean other = false;
                for (JsonElement o : it.getAsJsonArray("Sessions")) other |= mine.has(str(o, "Id"));
                if (!other) obj(u, "enrolment").remove(str(it, "Id"));
            }
            return empty(200);
        }
        throw new Fail(404, "No such session: " + sessionId);
    }

    // ---- certificates

    JsonObject certificates(JsonObject u) {
        JsonArray mine = new JsonArray(), held = new JsonArray();
        for (JsonElement c : certificates) if (str(c, "userId").equals(str(u, "userId"))) mine.add(c);
        for (JsonElement n : certifications)
            for (JsonElement c : mine) if (c.getAsJsonObject().get("certificationId").equals(n.getAsJsonObject().get("id"))) { held.add(n); break; }
        return of("certificates", mine, "certifications", held);
    }

    Reply certificatePdf(JsonObject u, String ref) {
        for (JsonElement c : certificates(u).getAsJsonArray("certificates")) {
            JsonObject cert = c.getAsJsonObject();
            if (!str(cert, "id").equals(ref)) continue;
            String name = "";
            for (JsonElement n : certifications) if (n.getAsJsonObject().get("id").equals(cert.get("certificationId"))) name = str(n, "name");
            JsonObject prof = u.getAsJsonObject("profile");
            return new Reply(200, "application/pdf", Blobs.pdf(List.of("Certificate of achievement", "", str(prof, "forename") + " " + str(prof, "surname"),
                    "has been certified as", name, "", "Score: " + str(cert, "score"), "Awarded: " + str(cert, "timestamp").substring(0, 10),
                    "Expires: " + str(cert, "expiresOn").substring(0, 10), "Reference: " + str(cert, "ref"))));
        }
        throw new Fail(404, "No such certificate for this learner: " + ref);
    }

    // ---- tasks

    JsonObject taskState(JsonObject u, String id) {
        JsonObject t = obj(obj(u, "tasks"), id);
        for (String list : List.of("history", "comments", "evidence")) if (!t.has(list)) t.add(list, new JsonArray());
        return t;
    }

    JsonObject task(JsonObject u, JsonObject it) {
        String id = str(it, "Id");
        JsonObject spec = tasks.getAsJsonObject(id);
        if (spec == null) throw new Fail(404, "Not a task: " + id);
        JsonObject t = taskState(u, id);
        JsonObject info = of("name", str(it, "Name"), "id", id, "completion_mode", str(spec, "completion_mode"),
                "completion_status", completion(it, u), "created_on", str(it, "CreatedOn"), "due_on", str(spec, "due_on"),
                "description", str(it, "Description"), "enrolment_mode", str(spec, "enrolment_mode"), "enrolment_status", enrolment(it, u),
                "long_description", str(spec, "long_description"), "thumbnail_url", str(it, "ThumbnailUrl"));
        if (t.has("started_on")) info.add("started_on", t.get("started_on"));
        if (t.has("completed_on")) info.add("completed_on", t.get("completed_on"));
        JsonArray files = new JsonArray(), evidence = new JsonArray();
        JsonArray given = attachments.getAsJsonArray(id);
        if (given != null) for (JsonElement a : given) files.add(of("name", str(a, "name"), "launchPath", str(a, "launchPath")));
        for (JsonElement a : t.getAsJsonArray("evidence")) evidence.add(of("name", str(a, "name"), "launchPath", str(a, "launchPath")));
        JsonObject text = of("text", str(t, "text"), "history", t.getAsJsonArray("history"));
        return of("task", info, "comments", t.getAsJsonArray("comments"), "attachments", files,
                "evidence", of("submission_text", text, "attachments", evidence));
    }

    /** The same state machine the app mirrors in TaskItem.TaskInfo. */
    Reply setTask(JsonObject u, JsonObject it, String action, JsonObject body, JsonObject p) {
        String id = str(it, "Id"), state = completion(it, u), mode = str(tasks.getAsJsonObject(id), "completion_mode");
        JsonObject t = taskState(u, id), completion = obj(u, "completion");
        switch (action) {
            case "Save":
            case "Submit":
                if (body.has("submission_text")) t.addProperty("text", str(body, "submission_text"));
                if (!t.has("started_on")) t.addProperty("started_on", now());
                if (action.equals("Save")) {
                    if (state.equals("NotAttempted") || state.equals("Rejected")) completion.addProperty(id, "Attempted");
                } else if (mode.equals("Manual") && (state.equals("NotAttempted") || state.equals("Attempted"))) {
                    completion.addProperty(id, "Completed");
                    t.addProperty("completed_on", now());
                } else if (mode.equals("ApprovalRequired") && List.of("NotAttempted", "Attempted", "Rejected").contains(state)) {
                    completion.addProperty(id, "PendingApproval");
                } else throw new Fail(409, "Cannot submit a task that is " + state);
                if (action.equals("Submit")) t.getAsJsonArray("history").add(of("text", str(t, "text"), "timestamp", now()));
                break;
            case "CancelSubmission":
                if (!state.equals("PendingApproval") || !mode.equals("ApprovalRequired")) throw new Fail(409, "Nothing to cancel");
                completion.addProperty(id, "Attempted");
                break;
            case "AddComment": {
                JsonObject prof = u.getAsJsonObject("profile");
                t.getAsJsonArray("comments").add(of("comment", str(body, "comment_text"), "commenter_mail", str(prof, "mail"),
                        "commenter_id", str(u, "ref"), "commenter_name", str(prof, "forename") + " " + str(prof, "surname"),
                        "id", UUID.randomUUID().toString(), "timestamp", now()));
                break;
            }
            case "RemoveAttachment": {
                JsonArray ev = t.getAsJsonArray("evidence");
                for (int i = ev.size() - 1; i >= 0; i--) if (str(ev.get(i), "launchPath").equals(str(p, "attachment_id"))) ev.remove(i);
                break;
            }
            default:
                throw new Fail(400, "Unknown task action: " + action);
        }
        return empty(200);
    }

    // ---- LRS

    Reply lrs(Req r) {
        JsonObject caller = lrsTokens.get(r.header("Authorization"));
        if (caller == null) throw new Fail(401, "Unauthorized");
        if (r.path.equals("/statements")) {
            JsonElement posted = JsonParser.parseString(r.body);
            JsonArray batch = posted.isJsonArray() ? posted.getAsJsonArray() : new JsonArray();
            if (posted.isJsonObject()) batch.add(posted);
            JsonArray ids = new JsonArray();
            for (JsonElement e : batch) {
                JsonObject s = e.getAsJsonObject();
                // xAPI lets a PUT to /statements carry only one statement, named by the required
                // statementId query parameter. This stub also takes an array on PUT. It copies
                // statementId into every statement that has no id of its own. It never compares a
                // statement's own id with statementId, and it never looks for an id that is
                // already stored, so a repeated id is stored a second time rather than refused
                // with a conflict.
                if (!s.has("id")) s.addProperty("id", r.query.getOrDefault("statementId", UUID.randomUUID().toString()));
                s.addProperty("stored", now());
                statements.add(s);
                ids.add(str(s, "id"));
                record(s, caller);
            }
            return r.method.equals("PUT") ? empty(204) : json(ids);
        }
        if (r.path.equals("/agent/states")) {
            JsonObject mine = agentStates.computeIfAbsent(agentKey(r.query.getOrDefault("agent", "")), k -> new JsonObject());
            if (r.method.equals("GET")) return json(mine);
            for (Map.Entry<String, JsonElement> activity : r.json().entrySet())
                for (Map.Entry<String, JsonElement> state : activity.getValue().getAsJsonObject().entrySet())
                    obj(mine, activity.getKey()).add(state.getKey(), state.getValue());
            return empty(204);
        }
        throw new Fail(404, "");
    }

    static String agentKey(String agentJson) {
        JsonObject a = JsonParser.parseString(agentJson).getAsJsonObject();
        // xAPI tells agents apart by mbox, mbox_sha1sum, openid, or account homePage plus name.
        // This stub keys an account by its name alone, so accounts with the same name on different
        // homePages share state. An agent given only by mbox_sha1sum or openid is keyed by its
        // whole JSON text, so the same agent written with its fields in another order gets
        // separate state.
        return a.has("mbox") ? str(a, "mbox") : a.has("account") ? str(a.getAsJsonObject("account"), "name") : a.toString();
    }

    /** Completion follows the verb, as the app's own statement cache does. */
    void record(JsonObject s, JsonObject caller) {
        JsonObject actor = s.getAsJsonObject("actor");
        JsonObject u = actor != null && actor.has("mbox") ? user(str(actor, "mbox").replaceFirst("^mailto:", "")) : null;
        if (u == null) u = caller;
        String verb = str(s.getAsJsonObject("verb"), "id").replaceFirst(".*/", ""), activity = str(s.getAsJsonObject("object"), "id");
        JsonObject completion = obj(u, "completion");
        for (JsonObject it : items) {
            if (!str(it, "ActivityId").equals(activity)) continue;
            String id = str(it, "Id"), now = str(completion, id);
            if (List.of("completed", "passed", "failed").contains(verb)) completion.addProperty(id, "Completed");
            else if (List.of("attempted", "experienced", "initialized").contains(verb) && (now.isEmpty() || now.equals("NotAttempted")))
                completion.addProperty(id, "Attempted");
        }
    }
}
