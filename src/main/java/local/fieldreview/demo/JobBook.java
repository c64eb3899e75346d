/*
 * Holds the people, the jobs, who is signed in and the last job each person chose. canOpen is the
 * single access rule: owners open every job, superintendents open jobs listing them in supers, and
 * foremen open jobs listing them in foremen. The visible, active, closed and preferred job lists
 * all derive from it. Changes check the actor's role first and throw IllegalArgumentException with
 * a message ready to show the user.
 */
package local.fieldreview.demo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Local people, jobs and the rules for who may open or manage each job. */
final class JobBook implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Map key for jobs with no known superintendent. It is never a real person id, since ids start
     * at 0.
     */
    static final int UNASSIGNED = -1;

    static final class Person implements Serializable {
        private static final long serialVersionUID = 1L;
        final int id;
        final String name;
        final Role role;
        Person(int id, String name, Role role) { this.id = id; this.name = name; this.role = role; }
        /**
         * Foremen all map to 0, and every other role maps to its own id.
         */
        int reviewer() { return role == Role.FOREMAN ? 0 : id; }
    }

    static final class Job implements Serializable {
        private static final long serialVersionUID = 1L;
        final int id;
        final String name;
        final boolean closed;
        final LinkedHashSet<Integer> foremen = new LinkedHashSet<>();
        final LinkedHashSet<Integer> supers = new LinkedHashSet<>();
        Job(int id, String name, boolean closed) { this.id = id; this.name = name; this.closed = closed; }
        Job(int id, String name) { this(id, name, false); }
        /**
         * Job 0 keeps the name "session", and every other job gets its own file name built from
         * its id.
         */
        String sessionFile() { return id == 0 ? "session" : "session-job-" + id; }
    }

    private final ArrayList<Person> people = new ArrayList<>();
    private final ArrayList<Job> jobs = new ArrayList<>();
    /**
     * Maps a person id to the id of the job they last selected.
     */
    private final HashMap<Integer, Integer> recent = new HashMap<>();
    private int signedIn;

    JobBook() {
        people.add(new Person(0, "Worker", Role.FOREMAN));
        people.add(new Person(1, "Super A", Role.SUPER));
        people.add(new Person(2, "Super B", Role.SUPER));
        people.add(new Person(3, "Owner / Project Manager", Role.OWNER));
        Job sample = new Job(0, "Sample M-101");
        sample.foremen.add(0);
        sample.supers.add(1); sample.supers.add(2);
        jobs.add(sample);
    }

    /**
     * Restores a saved book. A negative recentJobId means no job is remembered, and only the
     * signed-in person's recent job is restored.
     */
    JobBook(List<Person> people, List<Job> jobs, int signedIn, int recentJobId) {
        this.people.addAll(people); this.jobs.addAll(jobs); this.signedIn = signedIn;
        if (recentJobId >= 0) recent.put(signedIn, recentJobId);
    }

    Person currentPerson() { return person(signedIn); }
    /**
     * Linear searches that return null when no id matches.
     */
    Person person(int id) { for (Person p : people) if (p.id == id) return p; return null; }
    Job job(int id) { for (Job j : jobs) if (j.id == id) return j; return null; }
    boolean notificationRecipient(int recipient, int jobId) {
        Person person = person(recipient); Job job = job(jobId);
        // canOpen returns false for a missing job, which short-circuits before job.closed could be
        // read on null.
        return person != null && person.role == Role.FOREMAN && canOpen(person, job) && !job.closed;
    }
    List<Person> people() { return new ArrayList<>(people); }
    List<Person> people(Role role) {
        ArrayList<Person> matches = new ArrayList<>();
        for (Person person : people) if (person.role == role) matches.add(person);
        return matches;
    }

    List<String> assignedSuperintendents(Job job) {
        ArrayList<String> names = new ArrayList<>();
        for (int id : job.supers) {
            Person person = person(id);
            if (person != null && person.role == Role.SUPER) names.add(person.name);
        }
        return names;
    }

    /**
     * Returns groups in a fixed order: unassigned first, then superintendents sorted by name
     * ignoring case. A job listing several superintendents appears in each of their groups. A job
     * whose supers ids match no current superintendent falls into unassigned. Empty groups are
     * removed before returning.
     */
    Map<Integer, List<Job>> jobsBySuperintendent(List<Job> visible) {
        Map<Integer, List<Job>> groups = new LinkedHashMap<>();
        groups.put(UNASSIGNED, new ArrayList<>());
        List<Person> superintendents = people(Role.SUPER);
        superintendents.sort(Comparator.comparing(person -> person.name, String.CASE_INSENSITIVE_ORDER));
        for (Person superintendent : superintendents) groups.put(superintendent.id, new ArrayList<>());

        for (Job job : visible) {
            boolean assigned = false;
            for (int superintendent : job.supers) {
                List<Job> group = groups.get(superintendent);
                if (group != null && superintendent != UNASSIGNED) { group.add(job); assigned = true; }
            }
            if (!assigned) groups.get(UNASSIGNED).add(job);
        }
        groups.values().removeIf(List::isEmpty);
        return groups;
    }

    boolean canOpen(Person person, Job job) {
        if (job == null) return false;
        // person must be non-null. Any role other than OWNER or SUPER is treated like a foreman.
        switch (person.role) {
            case OWNER: return true;
            case SUPER: return job.supers.contains(person.id);
            default: return job.foremen.contains(person.id);
        }
    }

    List<Job> visibleJobs(Person person) {
        ArrayList<Job> visible = new ArrayList<>();
        for (Job job : jobs) if (canOpen(person, job)) visible.add(job);
        return visible;
    }

    List<Job> activeJobs(Person person) {
        List<Job> visible = visibleJobs(person); visible.removeIf(job -> job.closed); return visible;
    }

    List<Job> closedJobs(Person person) {
        List<Job> visible = visibleJobs(person); visible.removeIf(job -> !job.closed); return visible;
    }

    /**
     * Prefers the remembered job if the person can still open it and it is not closed. Otherwise
     * it takes the last active job in list order, which is the most recently added one, or null
     * when there is none.
     */
    Job preferredJob(Person person) {
        Integer remembered = recent.get(person.id);
        if (remembered != null) {
            Job recentJob = job(remembered);
            if (canOpen(person, recentJob) && !recentJob.closed) return recentJob;
        }
        List<Job> active = activeJobs(person);
        return active.isEmpty() ? null : active.get(active.size() - 1);
    }

    /** A null job signs the person in without remembering a job. */
    void select(Person person, Job job) {
        // The check runs before signedIn changes, so a rejected job leaves the previous sign-in
        // untouched.
        if (job != null && (job.closed || !canOpen(person, job))) {
            throw new IllegalArgumentException("Job is unavailable");
        }
        signedIn = person.id;
        if (job != null) recent.put(person.id, job.id);
    }

    Job createJob(Person person, String name) {
        if (person.role == Role.FOREMAN || name.trim().isEmpty()) {
            throw new IllegalArgumentException("A superintendent or manager can create a named job");
        }
        // Names are compared trimmed and ignoring case, so " m-101" clashes with "M-101".
        for (Job existing : jobs) if (existing.name.equalsIgnoreCase(name.trim())) {
            throw new IllegalArgumentException("This job already exists");
        }
        // The next id is the list size, which stays unique because jobs are only ever appended.
        // With only the sample job present, the new id is 1.
        Job job = new Job(jobs.size(), name.trim());
        // An owner's new job starts with no superintendents, but owners can open every job anyway.
        if (person.role == Role.SUPER) job.supers.add(person.id);
        jobs.add(job);
        return job;
    }

    Person addPerson(Person actor, String name, Role role) {
        // Foremen cannot add people and no one can add an owner. Every one of these rejections
        // uses the same message.
        if (actor.role == Role.FOREMAN || role == Role.OWNER || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Enter a name for the new person");
        }
        // Duplicate names are rejected only within the same role, so a foreman and a
        // superintendent may share a name.
        for (Person person : people) if (person.role == role && person.name.equalsIgnoreCase(name.trim())) {
            throw new IllegalArgumentException("That name is already in the role list");
        }
        Person person = new Person(people.size(), name.trim(), role);
        people.add(person);
        return person;
    }

    void assignForemen(Person actor, Job job, List<Person> foremen) {
        // Replaces the whole foreman set. Anyone in the list who is not a foreman is dropped
        // silently.
        requireManager(actor, job); job.foremen.clear();
        for (Person person : foremen) if (person.role == Role.FOREMAN) job.foremen.add(person.id);
    }

    void share(Person actor, Job job, List<Person> superintendents) {
        requireManager(actor, job);
        // An owner replaces the superintendent list, while a superintendent can only add to it and
        // never remove anyone.
        if (actor.role == Role.OWNER) job.supers.clear();
        for (Person person : superintendents) if (person.role == Role.SUPER) job.supers.add(person.id);
    }

    private void requireManager(Person actor, Job job) {
        // Owners always pass for an existing job, because canOpen returns true for them.
        if (actor.role == Role.FOREMAN || !canOpen(actor, job)) {
            throw new IllegalArgumentException("This job is unavailable to manage");
        }
    }

    enum Role {
        FOREMAN,
        SUPER,
        OWNER
    }
}
