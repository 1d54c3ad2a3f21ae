/*
 * Stand-in for the app's server, which can't be had: the data side. Users, workspaces and their
 * contents live in memory; every change goes into a change log whose id is the app's sync cursor.
 * Written from the app's own calls and from how it parses the answers.
 * Dates go out as "/Date(ms)/"; dates coming in as text are read as UTC wall-clock time, which the
 * app turns back into its local time.
 */
package com.veldenix.stub;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

public class Store {

    public static class User { public int ID, UserType; public boolean UserRedeem; public String EMail, Password, Fullname, FCM, GCM, UniqueDeviceID; }
    public static class Workspace { public int ID, UserID; public String Headline, Hash; public long created; }
    public static class Member { public int ID, WorkspaceID, UserID; public boolean Author; }
    public static class Project { public int ID, WorkspaceID, UserID; public String Headline, Description, Hash; public long created; }
    public static class Task {
        public int ID, ProjectID, WorkspaceID, UserID, Status, Priority, SelectedReminder, SelectedRepetition;
        public int AssignmentID, AssignedUserID, ByUserID;
        public String Headline, Description, Hash, RecurringAlarm;
        public Long Date, ReminderDate, completedate;
        public long created;
    }
    public static class Comment { public int ID, TaskID, UserID; public String Comment; public long Created; }
    public static class Attachment { public int ID, TaskID, UserID; public String Name, File, Hash; public byte[] Data; public long created; }
    public static class Invitation { public int ID, WorkspaceID, UserID; public String EMail, Hash; }
    /** One change-log row; UserID is the acting user, for TypeID 10 the member's user. */
    public static class Change { public int ID, TypeID, ReferenceID, WorkspaceID, UserID; public String Action; Set<Integer> audience; String token; }

    final String picture;
    /** Token of the app request being handled; its own changes are not sent back to it. */
    String origin;
    int nextID = 0;
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Workspace> workspaces = new LinkedHashMap<>();
    final Map<Integer, Member> members = new LinkedHashMap<>();
    final Map<Integer, Project> projects = new LinkedHashMap<>();
    final Map<Integer, Task> tasks = new LinkedHashMap<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    final Map<Integer, Attachment> attachments = new LinkedHashMap<>();
    final Map<Integer, Invitation> invitations = new LinkedHashMap<>();
    final Map<String, Integer> notifications = new HashMap<>();
    final List<Change> changes = new ArrayList<>();
    final List<String> errors = new ArrayList<>();
    final List<Map<String, String>> upgrades = new ArrayList<>();

    /** base: the server's own address; profile pictures point to its "/_Global/" placeholder, which the app shows as none. */
    public Store(String base) {
        picture = base + "/_Global/profile.png";
    }

    // ---- accounts

    public synchronized JSONObject Signup(String email, String password, String name) {
        List<String> messages = new ArrayList<>();
        if (blank(name)) messages.add("Please enter your name.");
        if (blank(email)) messages.add("Please enter your e-mail address.");
        if (blank(password)) messages.add("Please enter a password.");
        if (messages.isEmpty() && user(email) != null) messages.add("This e-mail address is already registered.");
        if (!messages.isEmpty()) return new JSONObject(o("error", true, "errors", messages));
        User u = new User();
        u.ID = ++nextID;
        u.EMail = email.trim();
        u.Password = password;
        u.Fullname = name.trim();
        users.put(u.ID, u);
        return new JSONObject(o("token", token(u)));
    }

    public synchronized JSONObject Login(String email, String password) {
        User u = user(email);
        if (u == null || !u.Password.equals(password)) return new JSONObject(o("error", true, "errors", List.of("wrong e-mail or password")));
        return new JSONObject(o("token", token(u)));
    }

    public synchronized JSONObject Device(String token, Map<String, String> p, boolean fcm) {
        User me = me(token);
        if (me == null) return denied();
        if (fcm) me.FCM = p.get("DeviceID"); else me.GCM = p.get("DeviceID");
        me.UniqueDeviceID = p.get("UniqueDeviceID");
        return new JSONObject(o("success", true));
    }

    public synchronized JSONObject Error(String token, String text) {
        User me = me(token);
        errors.add((me == null ? "" : me.EMail + ": ") + text);
        return new JSONObject(o("success", true));
    }

    /** Purchases are only recorded; nobody becomes a paying user here. */
    public synchronized JSONObject Upgrade(String token, String path, Map<String, String> p) {
        Map<String, String> row = new LinkedHashMap<>(p);
        row.put("Path", path);
        row.put("UserID", String.valueOf(me(token) == null ? 0 : me(token).ID));
        upgrades.add(row);
        return new JSONObject(o("success", false));
    }

    public synchronized JSONObject Counts(String token, int workspaceID) {
        User me = me(token);
        if (me == null || !member(workspaceID, me.ID)) return denied();
        int n = 0;
        for (Member m : members.values()) if (m.WorkspaceID == workspaceID) n++;
        return new JSONObject(o("Seats", 0, "users", n, "Package", ""));
    }

    // ---- synchronisation

    /** Full download (invitationHash blank) or joining the workspace of an invitation. */
    public synchronized JSONObject Full(String token, String invitationHash) {
        User me = me(token);
        if (me == null) return denied();
        List<Object> trees = new ArrayList<>();
        if (!blank(invitationHash)) {
            Invitation inv = null;
            for (Invitation i : invitations.values()) if (i.Hash.equals(invitationHash)) inv = i;
            if (inv == null) return new JSONObject(o("error", true, "errors", List.of("invitation not found")));
            origin = token;
            if (!member(inv.WorkspaceID, me.ID)) addMember(inv.WorkspaceID, me.ID, false);
            origin = null;
            trees.add(tree(workspaces.get(inv.WorkspaceID), me));
        } else {
            for (Workspace w : workspaces.values()) if (member(w.ID, me.ID)) trees.add(tree(w, me));
        }
        return new JSONObject(o("Workspaces", trees, "UserType", me.UserType, "UserRedeem", me.UserRedeem, "UserProfilePicture", picture,
                "UserID", me.ID, "UserEMail", me.EMail, "UserFullName", me.Fullname, "MaxID", changes.size()));
    }

    /** Incremental download: changes after id that the user may see, except those the same token uploaded, with the current objects. */
    public synchronized JSONObject Get(String token, int id) {
        User me = me(token);
        if (me == null) return denied();
        List<Change> batch = new ArrayList<>();
        for (Change c : changes) {
            if (c.ID <= id || !c.audience.contains(me.ID) || token.equals(c.token)) continue;
            batch.add(c);
            // joining a workspace brings everything already in it
            if (c.TypeID == 10 && c.Action.equals("Insert") && c.UserID == me.ID) batch.addAll(content(c));
        }
        Map<Integer, List<Object>> records = new HashMap<>();
        List<Object> protocol = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Change c : batch) {
            boolean delete = c.Action.equals("Delete");
            if (!delete && !seen.add(c.TypeID + ":" + c.ReferenceID)) continue;
            protocol.add(o("ID", c.ID, "TypeID", c.TypeID, "ReferenceID", c.ReferenceID, "Action", c.Action, "WorkspaceID", c.WorkspaceID, "UserID", c.UserID));
            Object record = delete ? null : record(c.TypeID, c.ReferenceID, me);
            if (record != null) records.computeIfAbsent(c.TypeID, k -> new ArrayList<>()).add(record);
        }
        return new JSONObject(o("maxID", changes.size(), "protocol", protocol,
                "workspaces", list(records, 3), "projects", list(records, 2), "tasks", list(records, 1),
                "taskAssignedUsers", list(records, 7), "workspaceToUser", list(records, 10),
                "comments", list(records, 6), "taskAttachment", list(records, 9)));
    }

    /** One uploaded protocol entry; answers {"SyncResponse":{"ID":..}}. */
    public synchronized JSONObject Set(String token, Map<String, String> p) {
        User me = me(token);
        if (me == null) return denied();
        origin = token;
        int id = set(me, p);
        origin = null;
        return new JSONObject(o("SyncResponse", o("ID", id)));
    }

    public synchronized JSONObject Upload(String token, int taskID, String name, byte[] data) {
        User me = me(token);
        Task t = tasks.get(taskID);
        if (me == null || t == null || !member(t.WorkspaceID, me.ID) || data == null) return new JSONObject(o("SyncResponse", o("ID", 0)));
        Attachment a = null;
        for (Attachment x : attachments.values()) if (x.TaskID == taskID && x.Name.equals(name) && Arrays.equals(x.Data, data)) a = x;
        if (a == null) {
            a = new Attachment();
            a.ID = ++nextID;
            a.TaskID = taskID;
            a.UserID = me.ID;
            a.Name = name;
            a.File = a.ID + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
            a.Hash = hash();
            a.Data = data;
            a.created = System.currentTimeMillis();
            attachments.put(a.ID, a);
            origin = token;
            log(9, a.ID, "Insert", t.WorkspaceID, me.ID);
            origin = null;
        }
        return new JSONObject(o("SyncResponse", o("ID", a.ID, "URL", a.File, "URL_Thumb", a.File)));
    }

    /** Bytes of an uploaded file by its stored name, or null. */
    public synchronized byte[] File(String name) {
        for (Attachment a : attachments.values()) if (a.File.equals(name)) return a.Data;
        return null;
    }

    int set(User me, Map<String, String> p) {
        String action = String.valueOf(p.get("Action"));
        int online = num(p.get("OnlineID"));
        switch (num(p.get("TypeID"))) {
            case 1: return task(me, action, online, p);
            case 2: return project(me, action, online, p);
            case 3: return workspace(me, action, online, p);
            case 4: {
                int ws = num(p.get("WorkspaceID"));
                if (!member(ws, me.ID)) return 0;
                notifications.put(me.ID + ":" + ws, num(p.get("NotificationStatus")));
                log(4, ws, action, ws, me.ID, Set.of(me.ID));
                return ws;
            }
            case 5: {
                Invitation i = invitations.get(online);
                if (action.equals("Delete")) {
                    if (i == null || !member(i.WorkspaceID, me.ID)) return 0;
                    log(5, i.ID, action, i.WorkspaceID, me.ID);
                    invitations.remove(i.ID);
                    return i.ID;
                }
                int ws = num(p.get("WorkspaceID"));
                if (i != null || !member(ws, me.ID) || blank(p.get("EMail"))) return i == null ? 0 : i.ID;
                i = new Invitation();
                i.ID = ++nextID;
                i.WorkspaceID = ws;
                i.UserID = me.ID;
                i.EMail = p.get("EMail").trim();
                i.Hash = hash();
                invitations.put(i.ID, i);
                log(5, i.ID, action, ws, me.ID);
                return i.ID;
            }
            case 6: return comment(me, action, online, p);
            case 7: {
                if (action.equals("Delete")) {
                    for (Task t : tasks.values()) {
                        if (online > 0 && t.AssignmentID == online && member(t.WorkspaceID, me.ID)) {
                            assign(t, 0, me.ID, me.ID);
                            return online;
                        }
                    }
                    return 0;
                }
                Task t = tasks.get(num(p.get("TaskID")));
                if (t == null || !member(t.WorkspaceID, me.ID)) return 0;
                return assign(t, num(p.get("AssignedUserID")), num(p.get("ByUserID")), me.ID);
            }
            case 8: return me.ID;
            case 9: {
                Attachment a = attachments.get(online);
                if (!action.equals("Delete") || a == null || !member(tasks.get(a.TaskID).WorkspaceID, me.ID)) return 0;
                log(9, a.ID, action, tasks.get(a.TaskID).WorkspaceID, me.ID);
                attachments.remove(a.ID);
                return a.ID;
            }
            case 10: {
                Member m = members.get(online);
                if (!action.equals("Delete") || m == null || !member(m.WorkspaceID, me.ID)) return 0;
                log(10, m.ID, action, m.WorkspaceID, m.UserID);
                members.remove(m.ID);
                return m.ID;
            }
            default: return 0;
        }
    }

    int workspace(User me, String action, int online, Map<String, String> p) {
        Workspace w = workspaces.get(online);
        String hash = hash(p.get("Hash"));
        if (w == null && !hash.isEmpty()) for (Workspace x : workspaces.values()) if (hash.equals(x.Hash) && member(x.ID, me.ID)) w = x;
        if (action.equals("Insert") && w == null) {
            w = new Workspace();
            w.ID = ++nextID;
            w.UserID = me.ID;
            w.Headline = str(p.get("Headline"));
            w.Hash = hash.isEmpty() ? hash() : hash;
            w.created = System.currentTimeMillis();
            workspaces.put(w.ID, w);
            addMember(w.ID, me.ID, true);
            log(3, w.ID, action, w.ID, me.ID);
            return w.ID;
        }
        if (w == null || !member(w.ID, me.ID)) return 0;
        if (action.equals("Update")) {
            w.Headline = str(p.get("Headline"));
            log(3, w.ID, action, w.ID, me.ID);
        } else if (action.equals("Delete")) {
            log(3, w.ID, action, w.ID, me.ID);
            int id = w.ID;
            for (Project x : new ArrayList<>(projects.values())) if (x.WorkspaceID == id) removeProject(x);
            members.values().removeIf(m -> m.WorkspaceID == id);
            invitations.values().removeIf(i -> i.WorkspaceID == id);
            workspaces.remove(id);
        }
        return w.ID;
    }

    int project(User me, String action, int online, Map<String, String> p) {
        Project pr = projects.get(online);
        String hash = hash(p.get("Hash"));
        if (pr == null && !hash.isEmpty()) for (Project x : projects.values()) if (hash.equals(x.Hash)) pr = x;
        if (pr != null && !member(pr.WorkspaceID, me.ID)) return 0;
        int ws = num(p.get("WorkspaceID"));
        if (action.equals("Insert") && pr == null) {
            if (!member(ws, me.ID)) return 0;
            pr = new Project();
            pr.ID = ++nextID;
            pr.WorkspaceID = ws;
            pr.UserID = me.ID;
            pr.Headline = str(p.get("Headline"));
            pr.Description = str(p.get("Description"));
            pr.Hash = hash.isEmpty() ? hash() : hash;
            pr.created = System.currentTimeMillis();
            projects.put(pr.ID, pr);
            log(2, pr.ID, action, ws, me.ID);
            return pr.ID;
        }
        if (pr == null) return 0;
        if (action.equals("Update")) {
            // the app always uploads an empty description, so only the headline and a move are taken
            pr.Headline = str(p.get("Headline"));
            if (ws > 0 && ws != pr.WorkspaceID && member(ws, me.ID)) {
                pr.WorkspaceID = ws;
                for (Task t : tasks.values()) if (t.ProjectID == pr.ID) t.WorkspaceID = ws;
            }
            log(2, pr.ID, action, pr.WorkspaceID, me.ID);
        } else if (action.equals("Delete")) {
            log(2, pr.ID, action, pr.WorkspaceID, me.ID);
            removeProject(pr);
        }
        return pr.ID;
    }

    int task(User me, String action, int online, Map<String, String> p) {
        Task t = tasks.get(online);
        String hash = hash(p.get("Hash"));
        if (t == null && !hash.isEmpty()) for (Task x : tasks.values()) if (hash.equals(x.Hash)) t = x;
        if (t != null && !member(t.WorkspaceID, me.ID)) return 0;
        if (action.equals("Delete")) {
            if (t == null) return 0;
            log(1, t.ID, action, t.WorkspaceID, me.ID);
            removeTask(t);
            return t.ID;
        }
        Project pr = projects.get(num(p.get("ProjectID")));
        if (pr != null && !member(pr.WorkspaceID, me.ID)) pr = null;
        boolean insert = action.equals("Insert");
        if (insert && t != null) return t.ID;
        if (insert) {
            // without its project's online ID the app sends ProjectID 0; ID 0 makes it retry later
            if (pr == null) return 0;
            t = new Task();
            t.ID = ++nextID;
            t.UserID = me.ID;
            t.Hash = hash.isEmpty() ? hash() : hash;
            t.created = System.currentTimeMillis();
            tasks.put(t.ID, t);
        }
        if (t == null) return 0;
        if (pr != null) {
            t.ProjectID = pr.ID;
            t.WorkspaceID = pr.WorkspaceID;
        }
        t.Status = num(p.get("Status"));
        if (t.Status != 1) t.completedate = null;
        else if (t.completedate == null) t.completedate = System.currentTimeMillis();
        t.Priority = num(p.get("Priority"));
        t.Headline = str(p.get("Headline"));
        t.Description = str(p.get("Description"));
        t.Date = date(p.get("Startdate"));
        t.ReminderDate = date(p.get("ReminderDate"));
        t.RecurringAlarm = str(p.get("ReminderRepetition"));
        t.SelectedReminder = num(p.get("SelectedReminder"));
        t.SelectedRepetition = num(p.get("SelectedReminderRepetition"));
        log(1, t.ID, insert ? "Insert" : "Update", t.WorkspaceID, me.ID);
        // the task's AssignedUserID is the assignee (unassigning sends only that)
        assign(t, num(p.get("AssignedUserID")), me.ID, me.ID);
        return t.ID;
    }

    int comment(User me, String action, int online, Map<String, String> p) {
        if (!action.equals("Insert")) {
            Comment c = comments.get(online);
            if (c == null || !member(tasks.get(c.TaskID).WorkspaceID, me.ID)) return 0;
            log(6, c.ID, action, tasks.get(c.TaskID).WorkspaceID, me.ID);
            if (action.equals("Update")) c.Comment = str(p.get("Comment"));
            else comments.remove(c.ID);
            return c.ID;
        }
        Task t = tasks.get(num(p.get("TaskID")));
        String hash = hash(p.get("TaskHash"));
        if (t == null && !hash.isEmpty()) for (Task x : tasks.values()) if (hash.equals(x.Hash)) t = x;
        // the author is the member the app names
        int author = num(p.get("AuthorUserID"));
        if (t == null || !member(t.WorkspaceID, me.ID) || !member(t.WorkspaceID, author)) return 0;
        String text = str(p.get("Comment"));
        Long created = date(p.get("CommentDate"));
        for (Comment x : comments.values())
            if (x.TaskID == t.ID && x.UserID == author && x.Comment.equals(text) && created != null && x.Created == created) return x.ID;
        Comment c = new Comment();
        c.ID = ++nextID;
        c.TaskID = t.ID;
        c.UserID = author;
        c.Comment = text;
        c.Created = created != null ? created : System.currentTimeMillis();
        comments.put(c.ID, c);
        log(6, c.ID, action, t.WorkspaceID, me.ID);
        return c.ID;
    }

    /** Makes userID (0: nobody) the task's assignee; returns the assignment's ID. */
    int assign(Task t, int userID, int byUserID, int actor) {
        if (t.AssignedUserID == userID) return t.AssignmentID;
        if (t.AssignmentID > 0) log(7, t.AssignmentID, "Delete", t.WorkspaceID, actor);
        t.AssignedUserID = userID;
        t.ByUserID = byUserID;
        t.AssignmentID = userID > 0 ? ++nextID : 0;
        if (userID > 0) log(7, t.AssignmentID, "Insert", t.WorkspaceID, actor);
        return t.AssignmentID;
    }

    int addMember(int workspaceID, int userID, boolean author) {
        Member m = new Member();
        m.ID = ++nextID;
        m.WorkspaceID = workspaceID;
        m.UserID = userID;
        m.Author = author;
        members.put(m.ID, m);
        log(10, m.ID, "Insert", workspaceID, userID);
        return m.ID;
    }

    void removeProject(Project pr) {
        for (Task t : new ArrayList<>(tasks.values())) if (t.ProjectID == pr.ID) removeTask(t);
        projects.remove(pr.ID);
    }

    void removeTask(Task t) {
        comments.values().removeIf(c -> c.TaskID == t.ID);
        attachments.values().removeIf(a -> a.TaskID == t.ID);
        tasks.remove(t.ID);
    }

    void log(int type, int reference, String action, int workspaceID, int userID) {
        Set<Integer> audience = new HashSet<>();
        for (Member m : members.values()) if (m.WorkspaceID == workspaceID) audience.add(m.UserID);
        log(type, reference, action, workspaceID, userID, audience);
    }

    void log(int type, int reference, String action, int workspaceID, int userID, Set<Integer> audience) {
        Change c = new Change();
        c.ID = changes.size() + 1;
        c.TypeID = type;
        c.ReferenceID = reference;
        c.Action = action;
        c.WorkspaceID = workspaceID;
        c.UserID = userID;
        c.audience = audience;
        c.token = origin;
        changes.add(c);
    }

    /** Insert entries for everything in the workspace a member was added by c. */
    List<Change> content(Change c) {
        List<Change> list = new ArrayList<>();
        int ws = c.WorkspaceID;
        list.add(entry(c, 3, ws, c.UserID));
        for (Member m : members.values()) if (m.WorkspaceID == ws) list.add(entry(c, 10, m.ID, m.UserID));
        for (Project pr : projects.values()) if (pr.WorkspaceID == ws) list.add(entry(c, 2, pr.ID, pr.UserID));
        for (Task t : tasks.values()) {
            if (t.WorkspaceID != ws) continue;
            list.add(entry(c, 1, t.ID, t.UserID));
            if (t.AssignmentID > 0) list.add(entry(c, 7, t.AssignmentID, t.ByUserID));
            for (Comment x : comments.values()) if (x.TaskID == t.ID) list.add(entry(c, 6, x.ID, x.UserID));
            for (Attachment x : attachments.values()) if (x.TaskID == t.ID) list.add(entry(c, 9, x.ID, x.UserID));
        }
        return list;
    }

    static Change entry(Change c, int type, int reference, int userID) {
        Change e = new Change();
        e.ID = c.ID;
        e.TypeID = type;
        e.ReferenceID = reference;
        e.Action = "Insert";
        e.WorkspaceID = c.WorkspaceID;
        e.UserID = userID;
        return e;
    }

    // ---- JSON shapes the app reads

    Object record(int type, int id, User me) {
        switch (type) {
            case 3: return workspaces.containsKey(id) ? workspace(workspaces.get(id), me) : null;
            case 2: return projects.containsKey(id) ? project(projects.get(id)) : null;
            case 1: return tasks.containsKey(id) ? task(tasks.get(id)) : null;
            case 7:
                for (Task t : tasks.values())
                    if (t.AssignmentID == id) return o("ID", id, "TaskID", t.ID, "UserID", t.AssignedUserID, "ByUserID", t.ByUserID, "created", date(t.created));
                return null;
            case 10: return members.containsKey(id) ? member(members.get(id)) : null;
            case 6: return comments.containsKey(id) ? comment(comments.get(id)) : null;
            case 9: return attachments.containsKey(id) ? attachment(attachments.get(id)) : null;
            default: return null;
        }
    }

    Map<String, Object> tree(Workspace w, User me) {
        List<Object> us = new ArrayList<>(), ps = new ArrayList<>();
        for (Member m : members.values()) if (m.WorkspaceID == w.ID) us.add(member(m));
        for (Project pr : projects.values()) {
            if (pr.WorkspaceID != w.ID) continue;
            List<Object> ts = new ArrayList<>();
            for (Task t : tasks.values()) {
                if (t.ProjectID != pr.ID) continue;
                Map<String, Object> task = task(t);
                List<Object> cs = new ArrayList<>(), as = new ArrayList<>();
                for (Comment c : comments.values()) if (c.TaskID == t.ID) cs.add(comment(c));
                for (Attachment a : attachments.values()) if (a.TaskID == t.ID) as.add(attachment(a));
                task.put("comments", cs);
                task.put("attachments", as);
                task.put("Users", t.AssignmentID == 0 ? List.of()
                        : List.of(o("ID", t.AssignmentID, "UserID", t.AssignedUserID, "ByUserID", t.ByUserID, "ProfilePicture", picture)));
                ts.add(task);
            }
            Map<String, Object> project = project(pr);
            project.put("Tasks", ts);
            ps.add(project);
        }
        Integer status = notifications.get(me.ID + ":" + w.ID);
        Map<String, Object> tree = workspace(w, me);
        tree.put("Users", us);
        tree.put("Notification", List.of(o("WorkspaceID", w.ID, "Workspace", w.Headline, "NotificationStatus", status == null ? -1 : status)));
        tree.put("Projects", ps);
        return tree;
    }

    Map<String, Object> workspace(Workspace w, User me) {
        return o("ID", w.ID, "UserID", w.UserID, "Headline", w.Headline, "Hash", w.Hash, "Author", w.UserID == me.ID, "created", date(w.created));
    }

    Map<String, Object> project(Project pr) {
        return o("ID", pr.ID, "WorkspaceID", pr.WorkspaceID, "UserID", pr.UserID, "Headline", pr.Headline,
                "Description", pr.Description, "Hash", pr.Hash, "created", date(pr.created));
    }

    Map<String, Object> task(Task t) {
        String repetition = "";
        try {
            repetition = URLEncoder.encode(t.RecurringAlarm, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return o("ID", t.ID, "ProjectID", t.ProjectID, "WorkspaceID", t.WorkspaceID, "UserID", t.UserID, "Status", t.Status,
                "Priority", t.Priority, "Headline", t.Headline, "Description", t.Description, "Hash", t.Hash,
                "Date", date(t.Date), "ReminderDate", date(t.ReminderDate), "RecurringAlarm", t.RecurringAlarm,
                "SelectedReminder", t.SelectedReminder, "SelectedRepetition", t.SelectedRepetition,
                "completedate", date(t.completedate), "created", date(t.created),
                "AssignedUserID", t.AssignedUserID, "AssignedProfilePicture", t.AssignedUserID > 0 ? picture : "",
                "Reminder", List.of(o("ReminderDate", date(t.ReminderDate), "ReminderRepetition", repetition,
                        "SelectedReminder", t.SelectedReminder, "SelectedReminderRepetition", t.SelectedRepetition)));
    }

    Map<String, Object> member(Member m) {
        return o("ID", m.ID, "UserID", m.UserID, "WorkspaceID", m.WorkspaceID, "Author", m.Author,
                "Name", users.get(m.UserID).Fullname, "ProfilePicture", picture);
    }

    /** Incremental keys (Comment, Picture) and full-download keys (commentsRaw, thumb_raw) together. */
    Map<String, Object> comment(Comment c) {
        return o("ID", c.ID, "TaskID", c.TaskID, "authorUserID", c.UserID, "Comment", c.Comment, "commentsRaw", c.Comment,
                "Picture", picture, "thumb_raw", picture, "Name", users.get(c.UserID).Fullname, "Created", date(c.Created));
    }

    Map<String, Object> attachment(Attachment a) {
        return o("ID", a.ID, "TaskID", a.TaskID, "UserID", a.UserID, "Hash", a.Hash, "File", a.File, "Thumb", a.File,
                "Name", a.Name, "created", date(a.created));
    }

    // ---- helpers

    static Map<String, Object> o(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    static List<Object> list(Map<Integer, List<Object>> records, int type) {
        return records.getOrDefault(type, new ArrayList<>());
    }

    static JSONObject denied() {
        return new JSONObject(o("error", true, "errors", List.of("not logged in")));
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The app sends a null text as "null". */
    static String str(String s) {
        return s == null || s.equals("null") ? "" : s;
    }

    static String hash(String s) {
        return str(s).trim();
    }

    static String hash() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** "yyyy-MM-dd HH:mm[:ss]" read as UTC; anything else is no date. */
    static Long date(String s) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(s.trim().length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(s.trim()).getTime();
        } catch (Exception e) {
            return null;
        }
    }

    static String date(Long ms) {
        return ms == null ? null : "/Date(" + ms + ")/";
    }

    User me(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    User user(String email) {
        for (User u : users.values()) if (email != null && u.EMail.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    String token(User u) {
        String token = hash();
        tokens.put(token, u.ID);
        return token;
    }

    boolean member(int workspaceID, int userID) {
        for (Member m : members.values()) if (m.WorkspaceID == workspaceID && m.UserID == userID) return true;
        return false;
    }

    // ---- test and operator helpers (each acts like another app of the given user would: its
    // changes reach every device of the workspace's members, the token's own included)

    /** New account; returns its token, or null when sign-up refuses it. */
    public synchronized String CreateUser(String email, String password, String fullname) {
        return Signup(email, password, fullname).optString("token", null);
    }

    public synchronized User User(String token) {
        return me(token);
    }

    /** Runs one /api/sync/set entry as the token's user; returns the answered ID. */
    public synchronized int Apply(String token, Map<String, String> params) {
        return me(token) == null ? 0 : set(me(token), params);
    }

    public int AddWorkspace(String token, String headline) {
        return Apply(token, Map.of("TypeID", "3", "Action", "Insert", "Headline", headline));
    }

    /** memberToken's user joins the workspace; returns the membership ID. */
    public synchronized int AddMember(String token, int workspaceID, String memberToken) {
        if (me(token) == null || me(memberToken) == null || !member(workspaceID, me(token).ID)) return 0;
        return addMember(workspaceID, me(memberToken).ID, false);
    }

    public int AddProject(String token, int workspaceID, String headline) {
        return Apply(token, Map.of("TypeID", "2", "Action", "Insert", "WorkspaceID", String.valueOf(workspaceID), "Headline", headline));
    }

    public int AddTask(String token, int projectID, String headline) {
        return Apply(token, Map.of("TypeID", "1", "Action", "Insert", "ProjectID", String.valueOf(projectID), "Headline", headline));
    }

    /** Changes headline and status of a task, keeping its other values. */
    public synchronized int UpdateTask(String token, int taskID, String headline, int status) {
        Task t = tasks.get(taskID);
        if (t == null) return 0;
        Map<String, String> p = new HashMap<>();
        p.put("TypeID", "1");
        p.put("Action", "Update");
        p.put("OnlineID", String.valueOf(taskID));
        p.put("Headline", headline);
        p.put("Description", t.Description);
        p.put("Status", String.valueOf(status));
        p.put("Priority", String.valueOf(t.Priority));
        p.put("AssignedUserID", String.valueOf(t.AssignedUserID));
        p.put("ReminderRepetition", t.RecurringAlarm);
        p.put("SelectedReminder", String.valueOf(t.SelectedReminder));
        p.put("SelectedReminderRepetition", String.valueOf(t.SelectedRepetition));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (t.Date != null) p.put("Startdate", format.format(t.Date));
        if (t.ReminderDate != null) p.put("ReminderDate", format.format(t.ReminderDate));
        return Apply(token, p);
    }

    public int AddComment(String token, int taskID, String text) {
        return Apply(token, Map.of("TypeID", "6", "Action", "Insert", "TaskID", String.valueOf(taskID), "Comment", text,
                "AuthorUserID", String.valueOf(me(token) == null ? 0 : me(token).ID)));
    }

    /** Deletes object id of the TypeID (1 task, 2 project, 3 workspace, 6 comment, 7 assignment, 9 attachment, 10 member). */
    public int Delete(String token, int typeID, int id) {
        return Apply(token, Map.of("TypeID", String.valueOf(typeID), "Action", "Delete", "OnlineID", String.valueOf(id)));
    }

    /** Invitation to the workspace; returns its hash (the app's invitationHash), or null. */
    public synchronized String Invite(String token, int workspaceID, String email) {
        int id = Apply(token, Map.of("TypeID", "5", "Action", "Insert", "WorkspaceID", String.valueOf(workspaceID), "EMail", email));
        return id == 0 ? null : invitations.get(id).Hash;
    }

    public synchronized List<Workspace> Workspaces(String token) {
        List<Workspace> list = new ArrayList<>();
        for (Workspace w : workspaces.values()) if (me(token) != null && member(w.ID, me(token).ID)) list.add(w);
        return list;
    }

    public synchronized List<Member> Members(int workspaceID) {
        List<Member> list = new ArrayList<>();
        for (Member m : members.values()) if (m.WorkspaceID == workspaceID) list.add(m);
        return list;
    }

    public synchronized List<Project> Projects(String token) {
        List<Project> list = new ArrayList<>();
        for (Project x : projects.values()) if (me(token) != null && member(x.WorkspaceID, me(token).ID)) list.add(x);
        return list;
    }

    public synchronized List<Task> Tasks(String token) {
        List<Task> list = new ArrayList<>();
        for (Task x : tasks.values()) if (me(token) != null && member(x.WorkspaceID, me(token).ID)) list.add(x);
        return list;
    }

    public synchronized List<Comment> Comments(String token) {
        List<Comment> list = new ArrayList<>();
        for (Comment x : comments.values()) if (me(token) != null && member(tasks.get(x.TaskID).WorkspaceID, me(token).ID)) list.add(x);
        return list;
    }

    public synchronized List<Attachment> Attachments(String token) {
        List<Attachment> list = new ArrayList<>();
        for (Attachment x : attachments.values()) if (me(token) != null && member(tasks.get(x.TaskID).WorkspaceID, me(token).ID)) list.add(x);
        return list;
    }

    public synchronized List<Invitation> Invitations(int workspaceID) {
        List<Invitation> list = new ArrayList<>();
        for (Invitation x : invitations.values()) if (x.WorkspaceID == workspaceID) list.add(x);
        return list;
    }

    /** The user's notification setting for a workspace (-1 "all" until the app sends one). */
    public synchronized int NotificationStatus(String token, int workspaceID) {
        return me(token) == null ? -1 : notifications.getOrDefault(me(token).ID + ":" + workspaceID, -1);
    }

    public synchronized List<Change> Changes() {
        return new ArrayList<>(changes);
    }

    public synchronized List<String> Errors() {
        return new ArrayList<>(errors);
    }

    public synchronized List<Map<String, String>> Upgrades() {
        return new ArrayList<>(upgrades);
    }
}
