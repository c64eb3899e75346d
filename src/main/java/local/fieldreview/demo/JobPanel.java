/*
 * Builds and drives the jobs sidebar: a collapsible column of jobs, grouped by superintendent for
 * owners, with the open job's sheets and actions nested under it, plus the account dialog and the
 * job and assignment editors. The JobBook comes either from the connected PilotClient or from a
 * serialized file, and every local edit is made on a serialized deep copy that replaces the live
 * book only once save succeeds. Connected edits run on a background thread and then reload the
 * book from the pilot before their follow-up runs on the UI thread. Activity badges are scanned on
 * a single worker thread and cached per viewer, and drag reordering is kept in shared preferences
 * per account.
 */
package local.fieldreview.demo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import org.json.JSONException;
import org.json.JSONObject;

final class JobPanel {
    // Reads sidebar badges off the UI thread; results are applied on the UI thread.
    private static final Executor BADGE_WORKER = Executors.newSingleThreadExecutor();

    /**
     * Owning activity; supplies the current job, sheets, pilot client, dp conversion and messages,
     * and every UI callback here runs on its thread.
     */
    private final Main main;
    /**
     * Serialized JobBook store used only when there is no pilot client; save writes it through
     * startWrite/finishWrite.
     */
    private final AtomicFile catalog;
    /**
     * Live book. It is replaced whole by save or a pilot reload and is never edited in place, so a
     * failed edit leaves it untouched.
     */
    private JobBook book;
    private LinearLayout sidebar, list;
    private Button sidebarArrow;
    /**
     * expandedJob is -1 when no job is expanded. expandedGroup holds a superintendent id, and -1
     * is also the key of the Unassigned group, so the initial -1 selects that group.
     */
    private ScrollView scroll; private SidebarDrag drag; private int expandedJob = -1, expandedGroup = -1;
    /**
     * Superintendent ids whose group header is collapsed; saved to and restored from the instance
     * state Bundle.
     */
    private final HashSet<Integer> collapsedGroups = new HashSet<>();
    private final SidebarBadgeScan badgeScan = new SidebarBadgeScan();
    /**
     * Badges from the last background scan. They apply only while badgeViewer equals the current
     * person's id, so a person switch never shows another viewer's badges.
     */
    private Map<Integer, ReviewBadges> cachedBadges = Collections.emptyMap();
    private int badgeViewer = -1;
    /**
     * openJobBadges is recomputed from the open job's live plans on every render. readingBadges is
     * set while a scan is in flight, so at most one scan runs at a time.
     */
    private ReviewBadges openJobBadges = ReviewBadges.EMPTY; private boolean readingBadges;

    /**
     * Connected accounts load the book from the pilot, with a JSON failure rethrown as
     * IOException. Otherwise the serialized file is read, and a missing file gives a new empty
     * JobBook only when the base file really does not exist; if it exists but cannot be opened,
     * the FileNotFoundException propagates.
     */
    JobPanel(Main main) throws IOException, ClassNotFoundException {
        this.main = main; catalog=new AtomicFile(new File(main.getFilesDir(),"jobs"));
        if(main.pilot!=null) try{ book=main.pilot.book(); }
            catch(JSONException e){ throw new IOException("Could not read cached assignments",e); }
        else try(ObjectInputStream in=new ObjectInputStream(catalog.openRead())){book=(JobBook)in.readObject();}
        catch(FileNotFoundException missing){if(catalog.getBaseFile().exists()) throw missing; book=new JobBook();} }

    JobBook.Person person(){ return book.currentPerson(); }
    JobBook.Job initialJob(){ return book.preferredJob(person()); }

    /**
     * The book is always swapped. The list is rebuilt only when the job fingerprint changed, but
     * badges are rescanned whenever the sidebar shows, because activity can change without any job
     * edit.
     */
    void refreshPilotBook() throws IOException, JSONException {
        if(main.pilot==null) return; JobBook loaded=main.pilot.book();
        if(isShowing()){ List<String> old=jobLabels(book); book=loaded; if(!old.equals(jobLabels(book))) render(); refreshBadges(); }
        else book=loaded; }
    /**
     * Fingerprint of what the sidebar shows: for each visible job its id, name and closed flag,
     * and for owners also the supers set and assigned superintendents. Any change to these makes
     * refreshPilotBook re-render.
     */
    private List<String> jobLabels(JobBook source){
        ArrayList<String> result=new ArrayList<>(); JobBook.Person viewer=source.currentPerson();
        for(JobBook.Job job:source.visibleJobs(viewer)){ result.add(job.id+" "+job.name+" "+job.closed);
            if(viewer.role==JobBook.Role.OWNER){ result.add(job.supers.toString()); result.add(source.assignedSuperintendents(job).toString()); } }
        return result; }
    boolean connectedJobAvailable(int id){ return book.canOpen(person(),book.job(id)); }
    boolean connectedJobClosed(int id){ JobBook.Job job=book.job(id); return job!=null && job.closed; }
    /**
     * Returns the job only when the current person may open it and it is not closed, and null in
     * every other case, including an unknown id.
     */
    JobBook.Job connectedJob(int id){ return connectedJobAvailable(id) && !connectedJobClosed(id) ? book.job(id) : null; }
    /**
     * Id 0 with the foreman role reads as "Worker", and an id with no person reads as "Former job
     * member"; otherwise the stored name is used.
     */
    String personName(int id){ JobBook.Person person=book.person(id); return id==0&&person!=null&&person.role==JobBook.Role.FOREMAN?"Worker":(person==null?"Former job member":person.name); }
    Set<Integer> assignedForemen(int id){ return new LinkedHashSet<>(book.job(id).foremen); }
    /**
     * Opens a superintendent's notice for a recipient. In connected mode the recipient must be the
     * signed-in person, and must be a worker who can receive notes for this job. The selection is made on a
     * copy and saved only after a matching note is found, so a null note or any caught failure
     * returns null with the book and open job unchanged. On success the job is opened, marked
     * expanded, and the sidebar is hidden.
     */
    Review.SuperNote openNotification(int jobId, int recipient, String notice){
        if(main.pilot!=null&&person().id!=recipient) return null;
        if(!book.notificationRecipient(recipient,jobId)) return null;
        try{
            JobBook next=copyBook(); JobBook.Job job=next.job(jobId);
            Main.SheetState state=main.prepareJob(job);
            Review shared=state==null?main.data:state.review();
            Review.SuperNote note=shared.notificationNote(notice,recipient); if(note==null) return null;
            next.select(next.person(recipient),job); save(next); main.useJob(job,state);
            expandedJob=job.id; hide(); return note;
        }catch(IOException|ClassNotFoundException|OutOfMemoryError ignored){ return null; }
    }

    /**
     * Builds the sidebar views, inserts the sidebar as the first child of body and overlays the
     * toggle arrow on root. It then restores expansion, collapsed groups and visibility from
     * savedState, or shows the sidebar when there is none.
     */
    void mount(FrameLayout root, LinearLayout body, Bundle savedState){
        sidebar = new LinearLayout(main);
        sidebar.setOrientation(LinearLayout.VERTICAL);
        sidebar.setBackgroundColor(0xFFF4F7FA);

        TextView heading=new TextView(main); heading.setText("Jobs");
        heading.setTextSize(15); heading.setTypeface(null,Typeface.BOLD);
        heading.setTextColor(Color.WHITE); heading.setBackgroundColor(Main.NAVY);
        // The 48dp right padding leaves room for the toggle arrow, which moveSidebarArrow places
        // over the heading's right end.
        heading.setGravity(Gravity.CENTER_VERTICAL); heading.setPadding(main.dp(10),0,main.dp(48),0);
        sidebar.addView(heading,new LinearLayout.LayoutParams(MATCH_PARENT,main.dp(48))); scroll=new ScrollView(main);
        // Drag reordering works on rows inside the scroll view, and dropRow receives the moved and
        // target ids when a row is dropped.
        drag=new SidebarDrag(scroll,main.dp(40),this::dropRow);
        sidebar.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); list=new LinearLayout(main);
        list.setOrientation(LinearLayout.VERTICAL); list.setPadding(main.dp(6),0,main.dp(6),main.dp(6));
        scroll.addView(list);

        int width = main.getResources().getDisplayMetrics().widthPixels;
        body.addView(sidebar,0,new LinearLayout.LayoutParams(panelWidth(width),MATCH_PARENT));

        // Button that opens and hides the sidebar, placed at the sidebar's edge.
        sidebarArrow = new Button(main); sidebarArrow.setTextColor(Color.WHITE); sidebarArrow.setTextSize(25);
        sidebarArrow.setPadding(0,0,0,0); sidebarArrow.setBackgroundTintList(ColorStateList.valueOf(Main.NAVY));
        sidebarArrow.setOnClickListener(v -> { if(isShowing()) hide(); else show(); });
        root.addView(sidebarArrow,new FrameLayout.LayoutParams(main.dp(48),main.dp(48),Gravity.TOP|Gravity.LEFT));

        // Resize the sidebar whenever the body width changes.
        body.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->{
            // Layout passes can report zero width before the body is measured; skipping them
            // avoids collapsing the sidebar to its minimum for no reason.
            int bodyWidth=r-l; if(bodyWidth<=0) return;
            ViewGroup.LayoutParams lp=sidebar.getLayoutParams(); int next=panelWidth(bodyWidth);
            if(lp.width!=next){ lp.width=next; sidebar.setLayoutParams(lp); moveSidebarArrow(); }
        });

        // A restored expanded job is kept only if it is -1 or still the open job; for example,
        // with job 7 open and 3 saved, 7 becomes expanded. A saved -1 keeps the job collapsed.
        int current = main.job == null ? -1 : main.job.id;
        expandedJob = savedState == null ? current : savedState.getInt("expandedJob",current);
        if(expandedJob!=-1&&expandedJob!=current) expandedJob=current;
        if(savedState!=null){ expandedGroup=savedState.getInt("expandedSuper",-1);
            int[] saved=savedState.getIntArray("collapsedSupers"); if(saved!=null) for(int id:saved) collapsedGroups.add(id); }
        if(savedState==null || savedState.getBoolean("showJobsSidebar",true)) show(); else hide();
    }

    // About a third of the body width, kept within fixed bounds.
    private int panelWidth(int bodyWidth){ int target=Math.round(bodyWidth*0.33f); return Math.min(main.dp(270),Math.max(main.dp(104),target)); }
    /**
     * With the sidebar shown, the arrow's left margin is the sidebar width minus the arrow width,
     * for example 198 - 48 = 150, so it sits at the sidebar's right edge; when hidden it moves to
     * 0 and points the other way.
     */
    private void moveSidebarArrow(){
        boolean hasSidebar=isShowing(); sidebarArrow.setText(hasSidebar?"‹":"›");
        sidebarArrow.setContentDescription(hasSidebar?"Minimize jobs panel":"Open jobs panel");
        FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)sidebarArrow.getLayoutParams();
        int left=hasSidebar?sidebar.getLayoutParams().width-lp.width:0;
        if(lp.leftMargin!=left){ lp.leftMargin=left; sidebarArrow.setLayoutParams(lp); }
    }
    /**
     * Keys match those read in mount. The collapsed set is written as an int array because Bundle
     * has no set type.
     */
    void saveSidebar(Bundle state){ state.putBoolean("showJobsSidebar",isShowing()); state.putInt("expandedJob",expandedJob);
        state.putInt("expandedSuper",expandedGroup); int[] gone=new int[collapsedGroups.size()]; int i=0;
        for(int id:collapsedGroups) gone[i++]=id; state.putIntArray("collapsedSupers",gone); }
    void hide(){ sidebar.setVisibility(View.GONE); moveSidebarArrow(); }
    boolean isShowing(){ return sidebar!=null && sidebar.getVisibility()==View.VISIBLE; }
    /**
     * Showing always rebuilds the list and starts a badge scan, since the list is not kept up to
     * date while hidden.
     */
    void show(){ sidebar.setVisibility(View.VISIBLE); moveSidebarArrow(); render(); refreshBadges(); }
    /**
     * Expands the open job, picks a group containing it and uncollapses that group, so the job is
     * visible right after show.
     */
    void showCurrentJob(){ if(main.job!=null){ expandedJob=main.job.id; chooseGroup(book.jobsBySuperintendent(
        orderedJobs())); collapsedGroups.remove(expandedGroup); } show(); }
    void refreshNavigation(){ if(isShowing()) render(); }

    /**
     * The viewer, job list, files root and pilot are captured on the UI thread, and only the scan
     * runs on the worker. While a scan is in flight, later calls return at once and are not
     * queued.
     */
    private void refreshBadges(){
        if(readingBadges||!isShowing()) return; JobBook.Person viewer=person();
        List<JobBook.Job> jobs=book.activeJobs(viewer); File root=main.getFilesDir(); PilotClient pilot=main.pilot; readingBadges=true;
        BADGE_WORKER.execute(()->{
            Map<Integer,ReviewBadges> fresh=badgeScan.read(root,pilot,jobs,viewer);
            // Back on the UI thread the flag is cleared first so a later call can start a scan. If
            // the person changed during the scan the result is discarded and a new scan starts. An
            // unchanged map for the same viewer skips the re-render.
            main.runOnUiThread(()->{ readingBadges=false;
                if(main.isDestroyed()||!isShowing()) return;
                if(person().id!=viewer.id){ refreshBadges(); return; }
                if(badgeViewer==viewer.id&&fresh.equals(cachedBadges)) return;
                badgeViewer=viewer.id; cachedBadges=fresh; render(); });
        });
    }

    private void render() {
        // Rebuilding is skipped during a drag because it would discard the rows being moved.
        // main.info is detached from its current parent first, since a view can only have one
        // parent, and the scroll offset is saved to restore after layout.
        if(drag.active()) return; drag.clearRows(); int y=scroll.getScrollY(); if(main.info.getParent() instanceof LinearLayout) ((LinearLayout)main.info.getParent()).removeView(main.info); list.removeAllViews(); label(personName(person()));
        // Badges for the open job come from its live plans rather than the cache; there are none
        // when no job is open or a copy is being viewed.
        openJobBadges=main.job==null||main.viewingCopy?ReviewBadges.EMPTY:ReviewBadges.forViewer(main.plans,person());
        List<JobBook.Job> jobs = orderedJobs();
        if (jobs.isEmpty()) label("No open jobs");

        if (person().role == JobBook.Role.OWNER) {
            // Owners see one group per superintendent key; chooseGroup runs first so the expanded
            // job opens under a group that actually contains it.
            Map<Integer, List<JobBook.Job>> groups = book.jobsBySuperintendent(jobs); chooseGroup(groups);
            for (int superId : orderedSuperintendents(groups)) showGroup(superId, groups.get(superId));
        } else for (JobBook.Job job : jobs) showJob(list, job, -1);
        // The closed-jobs entry appears only for connected non-foreman users who have at least one
        // closed job.
        if (main.pilot!=null&&canCreateJob()&&!book.closedJobs(person()).isEmpty())
            list.addView(control("Closed jobs",this::showClosedJobs,false));
        // main.info is appended at the end only when no open job's sheet panel already took it.
        // The scroll restore is posted so it runs after the new rows are laid out.
        if(main.info.getParent()==null) list.addView(main.info); scroll.post(()->scroll.scrollTo(0,y));
    }
    /**
     * Keeps expandedGroup if its list still contains the expanded job; otherwise it picks the
     * first group in map order that does. If no group contains it, expandedGroup stays as it was.
     */
    private void chooseGroup(Map<Integer,List<JobBook.Job>> groups){
        for(JobBook.Job job:groups.getOrDefault(expandedGroup,Collections.emptyList())) if(job.id==expandedJob) return;
        for(Map.Entry<Integer,List<JobBook.Job>> group:groups.entrySet()) for(JobBook.Job job:group.getValue()) if(job.id==expandedJob){ expandedGroup=group.getKey(); return; }
    }

    private void showGroup(int superId, List<JobBook.Job> jobs) {
        // Group -1 collects jobs with no superintendent and is labelled "Unassigned"; the count is
        // the number of jobs in the group.
        String name = superId == JobBook.UNASSIGNED ? "Unassigned" : personName(superId), title = name + " (" + jobs.size() + ")";
        boolean collapsed = collapsedGroups.contains(superId);
        Button header = control((collapsed ? "▸ " : "▾ ") + title, () -> {
            // remove returns false when the id was absent, so the one call both expands a
            // collapsed group and, failing that, collapses an expanded one.
            if (!collapsedGroups.remove(superId)) collapsedGroups.add(superId); render();
        }, false); header.setContentDescription(name + ", " + jobs.size() + " jobs, " + (collapsed ? "collapsed" : "expanded"));
        // Only real superintendent headers are drag targets; the Unassigned group always sorts
        // first and cannot be moved.
        header.setTypeface(null, Typeface.BOLD); list.addView(header); if(superId!=JobBook.UNASSIGNED) drag.addSuperintendent(header,superId);
        if (collapsed) return;
        LinearLayout container = new LinearLayout(main); container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(main.dp(6), 0, 0, 0); list.addView(container);
        for (JobBook.Job job : jobs) showJob(container, job, superId);
    }

    private void showJob(LinearLayout container, JobBook.Job job, int group) {
        // A job shows expanded only if it is the open job and the expanded one, and for owners
        // only within expandedGroup. A job listed under two superintendents therefore expands in
        // just one group.
        boolean open = main.job != null && main.job.id == job.id && expandedJob == job.id &&
            (person().role != JobBook.Role.OWNER || expandedGroup == group);
        String title = (open ? "▾  " : "▸  ") + job.name;
        // The selected state also decides the activity icon's tint.
        Button jobButton = control(title, () -> toggle(job.id, group), open); boolean jobUnread=badges(job.id).job;
        if(jobUnread) addActivityIcon(jobButton);
        jobButton.setContentDescription(job.name+(open?", expanded":", collapsed")+(jobUnread?", new activity":""));
        container.addView(jobButton);
        drag.addJob(jobButton,job.id,group);
        if (open) showSheets(container, job.id);
    }

    /**
     * The open job's badges come from live data unless a copy is viewed. Other jobs use the cache
     * only when it was read for the current viewer, and otherwise show no badges.
     */
    private ReviewBadges badges(int jobId){
        if(main.job!=null&&main.job.id==jobId&&!main.viewingCopy) return openJobBadges;
        return badgeViewer==person().id?cachedBadges.getOrDefault(jobId,ReviewBadges.EMPTY):ReviewBadges.EMPTY;
    }

    private void addActivityIcon(Button button){
        // mutate gives this button its own drawable state, so tinting one icon does not recolour
        // the same system icon on other buttons.
        Drawable icon=main.getDrawable(android.R.drawable.ic_dialog_alert).mutate();
        icon.setTint(button.isSelected()?Main.YELLOW:0xFFA55200);
        icon.setBounds(0,0,main.dp(16),main.dp(16));
        button.setCompoundDrawablesRelative(null,null,icon,null); button.setCompoundDrawablePadding(main.dp(4));
    }

    /**
     * Prefix for the saved row orders: demo data keys by person id, and connected accounts by the
     * pilot root's name.
     */
    private String accountKey(){ return main.pilot==null?"demo-"+person().id:main.pilot.root.getName(); }
    /**
     * Jobs are sorted by position in the saved order; ids not in it get Integer.MAX_VALUE and,
     * since List.sort is stable, keep the book's order after the saved ones.
     */
    private List<JobBook.Job> orderedJobs(){
        List<JobBook.Job> jobs=book.activeJobs(person()); List<String> saved=savedOrder("jobs");
        jobs.sort(Comparator.comparingInt(job->orderOf(saved,job.id))); return jobs; }
    private List<Integer> orderedSuperintendents(Map<Integer,List<JobBook.Job>> groups){
        List<Integer> ids=new ArrayList<>(groups.keySet()); List<String> saved=savedOrder("supers");
        // The Unassigned key -1 sorts before every saved position, so it always comes first
        // whatever order was saved.
        ids.sort(Comparator.comparingInt(id->id==JobBook.UNASSIGNED?-1:orderOf(saved,id))); return ids; }
    private List<String> savedOrder(String kind){
        return Arrays.asList(main.getSharedPreferences("sidebar-order",Main.MODE_PRIVATE)
            .getString(accountKey()+":"+kind,"").split(",")); }
    /**
     * Example: with saved order 5,2,9, id 2 returns 1 and id 4, which is absent, returns
     * Integer.MAX_VALUE.
     */
    private int orderOf(List<String> saved,int id){ int i=saved.indexOf(Integer.toString(id)); return i<0?Integer.MAX_VALUE:i; }
    /**
     * Rebuilds the order exactly as displayed, lets SidebarOrder.move place movedId at targetId,
     * and saves the whole list as comma-separated ids only when move reports a change. Then it
     * re-renders.
     */
    private void dropRow(int movedId,int targetId,boolean superintendents){
        List<Integer> ids=new ArrayList<>(); String kind=superintendents?"supers":"jobs";
        if(superintendents) ids.addAll(orderedSuperintendents(book.jobsBySuperintendent(orderedJobs())));
        else for(JobBook.Job job:orderedJobs()) ids.add(job.id);
        if(!SidebarOrder.move(ids,movedId,targetId)) return;
        List<String> saved=new ArrayList<>(); for(int id:ids) saved.add(Integer.toString(id));
        main.getSharedPreferences("sidebar-order",Main.MODE_PRIVATE).edit()
            .putString(accountKey()+":"+kind,String.join(",",saved)).apply(); refreshNavigation();
    }
    /**
     * Builds a two-tab dialog: account actions exist only for connected users, Alerts sits under
     * Settings, and Close is added below both tabs. Actions are wired after the dialog is created
     * because each button dismisses it before running.
     */
    void showAccount(){
        LinearLayout accountPage=new LinearLayout(main); accountPage.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabHost=new LinearLayout(main); tabHost.setOrientation(LinearLayout.VERTICAL);
        tabHost.setPadding(main.dp(20),main.dp(8),main.dp(20),main.dp(8));
        LinearLayout account=new LinearLayout(main); account.setOrientation(LinearLayout.VERTICAL);
        LinearLayout settings=new LinearLayout(main); settings.setOrientation(LinearLayout.VERTICAL); settings.setVisibility(View.GONE);
        DialogTabs.add(main,accountPage,"Account","Settings",selected->{
            account.setVisibility(selected==0?View.VISIBLE:View.GONE); settings.setVisibility(selected==1?View.VISIBLE:View.GONE);
        });
        accountPage.addView(tabHost); tabHost.addView(account); tabHost.addView(settings);
        ScrollView accountScroll=new ScrollView(main); accountScroll.addView(accountPage);
        AlertDialog dialog=new AlertDialog.Builder(main).setTitle(personName(person())).setView(accountScroll).create();
        if(main.pilot!=null){
            if(person().role==JobBook.Role.OWNER) accountAction(account,dialog,"Company code",this::companyCode);
            // The conflict action is offered only while a job is open and the sync status starts
            // with "Needs attention:".
            if(main.job!=null&&main.syncStatus.startsWith("Needs attention:"))
                accountAction(account,dialog,"Resolve sync conflict",main::offerPilotConflict);
            accountAction(account,dialog,"Sign out",this::signOut);
        }
        accountAction(settings,dialog,"Alerts",this::openAlertSettings);
        accountAction(tabHost,dialog,"Close",null); dialog.show();
    }

    private void openAlertSettings(){
        // Connected non-worker accounts use the app's alert editor; otherwise
        // open the system notification settings for this app.
        if(main.pilot!=null&&person().role!=JobBook.Role.FOREMAN) PinAlerts.configure(main);
        else main.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE,main.getPackageName()));
    }
    private void accountAction(LinearLayout panel,AlertDialog dialog,String name,Runnable action){
        Button button=new Button(main); button.setText(name); button.setAllCaps(false); button.setTextSize(16);
        button.setMinHeight(main.dp(48)); button.setTextColor(Color.WHITE); button.setBackgroundTintList(ColorStateList.valueOf(Main.NAVY));
        // Dismissing first means any dialog the action opens is not stacked on this one; a null
        // action makes the button a plain close.
        button.setOnClickListener(v->{ dialog.dismiss(); if(action!=null) action.run(); });
        panel.addView(button,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
    }
    /**
     * Tapping the open job only toggles its expansion: it collapses when already expanded in the
     * same group, and otherwise expands under the tapped group. Tapping another job records the
     * group and switches the open job.
     */
    private void toggle(int jobId,int group){
        if(main.job!=null&&main.job.id==jobId){ boolean sameGroup=person().role!=JobBook.Role.OWNER||expandedGroup==group; expandedJob=expandedJob==jobId&&sameGroup?-1:jobId; expandedGroup=group; render(); }
        else{ expandedGroup=group; switchTo(person().id,jobId); }
    }
    /**
     * Lists the open job's sheets, each selectable and renamable by long press when the user
     * manages sheets, followed by main.info and the role-dependent job actions.
     */
    private void showSheets(LinearLayout container, int jobId) {
        LinearLayout panel = new LinearLayout(main); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(main.dp(12), 0, 0, main.dp(6)); container.addView(panel);
        boolean managesSheets=main.canManageSheets();
        if (main.plans.sheets.isEmpty()) label(panel, "No sheets added");
        for (JobSheets.Sheet sheet : main.plans.sheets.values()) {
            Button sheetButton = control(sheet.title, () -> {
                // The job and sheet are checked again at tap time, because the row may be stale;
                // it re-renders only when openSheet reports success.
                if (main.job != null && main.job.id == jobId && main.openSheet(sheet.id)) render();
            }, sheet.id.equals(main.plans.selected));
            if(badges(jobId).sheets.contains(sheet.id)){ addActivityIcon(sheetButton); sheetButton.setContentDescription(sheet.title+", new activity"); }
            if(managesSheets) sheetButton.setOnLongClickListener(v->{ main.renameSheet(sheet.id); return true; });
            panel.addView(sheetButton);
        }
        panel.addView(main.info);
        // The add action checks the open job and permission again when tapped rather than trusting
        // the state at render time.
        if(managesSheets){ Button add=control("Add sheets", ()->{ if(main.job!=null&&main.job.id==jobId&&main.canManageSheets()) main.pick(); }, false);
            Drawable plus=main.getDrawable(android.R.drawable.ic_input_add).mutate(); plus.setTint(Main.NAVY);
            plus.setBounds(0,0,main.dp(16),main.dp(16)); add.setCompoundDrawablesRelative(plus,null,null,null);
            add.setCompoundDrawablePadding(main.dp(4)); panel.addView(add); }
        if (main.canDeletePage(main.plans.selected))
            panel.addView(control("Remove sheet", () -> main.deletePage(main.plans.selected), false));
        if(managesSheets&&main.pilot!=null){
            // The sheet id is captured now, so this archive action targets the sheet that was
            // selected when the row was built; false is passed to changeSheetArchive, and the
            // restore list below passes true.
            if(main.plans.active()!=null){ String sheetId=main.plans.selected;
                panel.addView(control("Remove sheet",()->main.changeSheetArchive(sheetId,false),false)); }
            if(!main.plans.archived.isEmpty()) panel.addView(control("Archived sheets",this::showArchivedSheets,false));
        }
        if (person().role != JobBook.Role.FOREMAN) {
            panel.addView(control("Assign workers", () -> assign(JobBook.Role.FOREMAN), false));
            panel.addView(control(person().role == JobBook.Role.OWNER ? "Assign supers" : "Share with supers",
                () -> assign(JobBook.Role.SUPER), false));
            panel.addView(control("Job review", main.workLog::showJobReview, false));
            // Closing is offered only to connected users who manage sheets.
            if(managesSheets&&main.pilot!=null) panel.addView(control("Close job", ()->confirmJobState(jobId,true),false));
        }
    }
    /**
     * Choosing a closed job goes to confirmJobState with close false, which asks before reopening
     * it.
     */
    private void showClosedJobs(){
        List<JobBook.Job> closed=book.closedJobs(person()); String[] labels=new String[closed.size()];
        for(int i=0;i<labels.length;i++) labels[i]=closed.get(i).name;
        new AlertDialog.Builder(main).setTitle("Closed jobs")
            .setItems(labels,(dialog,which)->confirmJobState(closed.get(which).id,false))
            .setNegativeButton("Cancel",null).show();
    }
    private void confirmJobState(int jobId,boolean close){
        JobBook.Job job=book.job(jobId); PilotClient pilot=main.pilot;
        // Returns without a dialog unless connected, not a foreman, able to open the job, and the
        // job is not already in the requested state.
        if(pilot==null||!canCreateJob()||!book.canOpen(person(),job)||job.closed==close) return;
        String action=close?"Close job":"Reopen job";
        String message=close?"Move “"+job.name+"” to Closed jobs? Its sheets, photos, and review history are kept.":
            "Return “"+job.name+"” to the crew’s open jobs?";
        new AlertDialog.Builder(main).setTitle(action+"?").setMessage(message).setNegativeButton("Cancel",null)
            .setPositiveButton(action,(dialog,which)->{
                // Closing the open job is refused while an edit or review is in progress, and
                // unsaved work must persist first; a failed persist stops the close.
                if(close&&main.job!=null&&main.job.id==jobId){
                    if(main.jobEditInProgress()){ main.say("Finish the current edit or review before closing the job."); return; }
                    if(main.unsaved&&!main.persist()) return;
                }
                // The state change runs on a background thread. On success the pilot data is
                // refreshed and the sidebar rebuilt; only a reopen shows a confirmation message.
                runConnected(()->{ pilot.changeJobState(jobId,close); return jobId; },selected->{
                    main.refreshPilot(); refreshNavigation();
                    if(!close) main.say("Job reopened.");
                },"Connect to the server to "+(close?"close":"reopen")+" the job.");
            }).show();
    }
    /**
     * Lists archived sheets by title; picking one passes true to changeSheetArchive.
     */
    private void showArchivedSheets(){
        ArrayList<JobSheets.Sheet> archived=new ArrayList<>(main.plans.archived.values());
        String[] labels=new String[archived.size()]; for(int i=0;i<labels.length;i++) labels[i]=archived.get(i).title;
        new AlertDialog.Builder(main).setTitle("Restore an archived sheet")
            .setItems(labels,(dialogInterface,which)->main.changeSheetArchive(archived.get(which).id,true))
            .setNegativeButton("Close",null).show();
    }
    private void label(String text){ label(list,text); }
    private void label(LinearLayout target, String text) {
        TextView view = new TextView(main); view.setText(text); view.setTextColor(Main.NAVY);
        view.setPadding(0, main.dp(8), 0, main.dp(8)); target.addView(view);
    }
    /**
     * Builds the standard sidebar row button; a selected row gets the teal tint and white text,
     * and its selected flag also sets the activity icon's tint.
     */
    private Button control(String text, Runnable action, boolean selected) {
        Button button = new Button(main); button.setText(text); button.setAllCaps(false);
        button.setTextSize(12); button.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT); button.setPadding(main.dp(8),main.dp(5),main.dp(8),main.dp(5));
        button.setMinHeight(main.dp(48)); button.setSelected(selected);
        if(selected){ button.setBackgroundTintList(ColorStateList.valueOf(Main.TEAL)); button.setTextColor(Color.WHITE); }
        button.setOnClickListener(v -> action.run()); return button;
    }
    /**
     * Person id 0 with the foreman role is always "Worker". Ids below 4 show the bare name, and
     * every other id gets a role suffix.
     */
    private static String personName(JobBook.Person person) {
        if(person.id==0&&person.role==JobBook.Role.FOREMAN) return "Worker";
        if (person.id < 4) return person.name;
        switch (person.role) {
            case OWNER: return person.name + " · Project Manager"; case SUPER: return person.name + " · Super";
            default: return person.name + " · Worker";
        }
    }
    /**
     * The selection is made on a copy, so a failure in select, prepareJob or save leaves the live
     * book and the current sheet as they were and only shows a message.
     */
    private void switchTo(int actorId,int jobId){
        try{ JobBook next=copyBook(); JobBook.Job job=next.job(jobId); next.select(next.person(actorId),job); open(next,job); }
        catch(IOException|ClassNotFoundException|IllegalArgumentException|OutOfMemoryError e){ main.say("Could not open this job. Your current sheet is still open."); } }
    private void signOut(){
        new AlertDialog.Builder(main).setTitle("Sign out of this device?")
            .setMessage("Cached jobs and pending sends will be available after you sign back in to this account.")
            .setNegativeButton("Cancel",null).setPositiveButton("Sign out",(dialog,which)->{
                // Unsaved work is persisted before sign-out, and a failed persist cancels it.
                // After sign-out, background sync is cancelled and the activity is recreated with
                // a plain intent so it starts again from scratch.
                try{ if(main.unsaved&&!main.persist()) return; main.pilot.signOut();
                    PilotSyncService.cancel(main); main.setIntent(new Intent(main,Main.class)); main.recreate(); }
                catch(IOException e){ main.say("Could not close the saved sign-in."); }
            }).show();
    }
    private void companyCode(){
        try{
            // A missing or empty code is reported instead of opening an empty dialog.
            JSONObject company=main.pilot.company(); String code=company.optString("code","");
            if(code.isEmpty()){ main.say("This test company has no join code."); return; }
            LinearLayout codePage=new LinearLayout(main); codePage.setOrientation(LinearLayout.VERTICAL);
            codePage.setPadding(main.dp(20),main.dp(8),main.dp(20),main.dp(8));
            TextView text=new TextView(main); text.setPadding(0,0,0,main.dp(8));
            text.setText("Give this code to the supers and workers you want to join.\n\n"+code);
            text.setTextIsSelectable(true); codePage.addView(text);
            ScrollView codeScroll=new ScrollView(main); codeScroll.addView(codePage);
            AlertDialog dialog=new AlertDialog.Builder(main).setTitle(company.optString("name","Company"))
                .setView(codeScroll).create();
            // Each action button dismisses the code dialog before it copies or shares.
            accountAction(codePage,dialog,"Copy code",()->PilotSignIn.copy(main,main.appName()+" company code",code));
            accountAction(codePage,dialog,"Share",()->shareCompanyInvite(code));
            accountAction(codePage,dialog,"Close",null); dialog.show();
        }catch(IOException|JSONException e){ main.say("Could not read the company code."); }
    }
    private void shareCompanyInvite(String code){
        String message="Download "+main.appName()+" and tap Create an account. Enter this company code to join.\n\n"+code;
        Intent send=new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,message);
        // The chooser is wrapped so a device with no app able to share plain text falls back to a
        // message.
        try{ main.startActivity(Intent.createChooser(send,null)); }
        catch(ActivityNotFoundException e){ main.say("Use Copy code to share the invitation."); }
    }
    private void open(JobBook next,JobBook.Job job)throws IOException,ClassNotFoundException{
        // prepareJob runs before save, so if preparing the job throws, the book is not replaced.
        // After useJob the new job is marked expanded and the sidebar is shown and re-rendered.
        Main.SheetState state=main.prepareJob(job); save(next); main.useJob(job,state); expandedJob=job==null?-1:job.id; show();
    }
    private interface NameAction{ void run(String name) throws IOException, ClassNotFoundException; }
    /**
     * The Save listener is attached after show, replacing the builder's auto-dismiss, so the
     * dialog stays open on a blank name or a rejected name. An IllegalArgumentException's message
     * is shown on the field, and I/O failures show a toast-style message.
     */
    private void enterName(String title,String hint,NameAction action){
        EditText input=new EditText(main); input.setSingleLine(); input.setHint(hint);
        AlertDialog dialog=new AlertDialog.Builder(main).setTitle(title).setView(input)
            .setNegativeButton("Cancel",null).setPositiveButton("Save",null).show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
            if(input.getText().toString().trim().isEmpty()){ input.setError("Enter a name"); return; }
            try{ action.run(input.getText().toString()); dialog.dismiss(); }
            catch(IllegalArgumentException e){ input.setError(e.getMessage()); }
            catch(IOException|ClassNotFoundException e){ main.say("Could not save the change. Try again."); }
        });
    }
    boolean canCreateJob(){ return person().role!=JobBook.Role.FOREMAN; }
    /**
     * Connected jobs are created on the server, then opened by the returned id once the book is
     * reloaded. Demo jobs are created on a copy, selected and opened, which saves it.
     */
    void createJob(){
        if(!canCreateJob()) return;
        if(main.pilot!=null){
            enterName("New connected job","Job name",name->runConnected(()->main.pilot.createJob(name),id->switchTo(person().id,id)));
            return;
        }
        enterName("New job","Job name",name->{
            JobBook next=copyBook(); JobBook.Job job=next.createJob(next.currentPerson(),name);
            next.select(next.currentPerson(),job); open(next,job);
        });
    }
    /**
     * Needs an open job that the current non-foreman person can open. Workers are picked with
     * WorkerPicker, and adding a new person is offered only without a pilot.
     */
    private void assign(JobBook.Role role){
        if(main.job==null||person().role==JobBook.Role.FOREMAN) return;
        boolean ownerContext=person().role==JobBook.Role.OWNER; JobBook.Job selectedJob=book.job(main.job.id);
        if(selectedJob==null||!book.canOpen(person(),selectedJob)) return;
        List<JobBook.Person> people=book.people(role);
        if(role==JobBook.Role.FOREMAN){
            new WorkerPicker(main,accountKey(),people,selectedJob.foremen,
                selected->saveAssignments(selectedJob,role,selected),
                main.pilot==null?()->addPerson(role):null);
            return;
        }
        // Non-owners can only add supers, so those already sharing the job are removed and every
        // remaining box starts unchecked. Owners see everyone, with current supers pre-checked.
        if(!ownerContext) people.removeIf(candidate->selectedJob.supers.contains(candidate.id));
        String title=ownerContext?"Assign supers":"Share with supers";
        AlertDialog.Builder builder=new AlertDialog.Builder(main).setTitle(title).setNegativeButton("Cancel",null);
        if(main.pilot==null) builder.setNeutralButton("Add super",(dialog,which)->addPerson(role));
        if(people.isEmpty()){ builder.setMessage("No other superintendents available.").show(); return; }
        String[] labels=new String[people.size()]; boolean[] selected=new boolean[people.size()];
        for(int i=0;i<labels.length;i++){ JobBook.Person candidate=people.get(i); labels[i]=candidate.name; selected[i]=selectedJob.supers.contains(candidate.id); }
        builder.setMultiChoiceItems(labels,selected,(dialog,which,checked)->selected[which]=checked)
            .setPositiveButton("Save",(dialog,which)->{
                // A LinkedHashSet keeps the chosen ids in the order they were listed.
                Set<Integer> chosen=new LinkedHashSet<>();
                for(int i=0;i<selected.length;i++) if(selected[i]) chosen.add(people.get(i).id);
                saveAssignments(selectedJob,role,chosen);
            }).show();
    }

    /**
     * Connected mode sends the old and chosen id sets to the server and shows the sidebar after
     * the reload. Demo mode maps the ids to people in a copy, applies them with assignForemen or
     * share, then saves and re-renders.
     */
    private void saveAssignments(JobBook.Job target,JobBook.Role role,Set<Integer> chosen){
        boolean foremen=role==JobBook.Role.FOREMAN;
        if(main.pilot!=null){
            Set<Integer> old=foremen?target.foremen:target.supers;
            runConnected(()->{ main.pilot.assign(target.id,role,old,chosen); return target.id; },id->show());
            return;
        }
        try{
            JobBook next=copyBook(); List<JobBook.Person> selectedPeople=new ArrayList<>();
            for(int id:chosen) selectedPeople.add(next.person(id)); JobBook.Job job=next.job(target.id);
            if(foremen) next.assignForemen(next.currentPerson(),job,selectedPeople);
            else next.share(next.currentPerson(),job,selectedPeople);
            save(next); refreshNavigation();
        }catch(IOException|ClassNotFoundException e){ main.say("Could not save the assignments. Try again."); }
    }

    /**
     * Reached only from assign, which requires an open job. The new person is added and appended
     * to the job's current foremen or supers in the copy, so existing assignments are kept.
     */
    private void addPerson(JobBook.Role role){
        boolean foreman=role==JobBook.Role.FOREMAN;
        enterName(foreman?"Add a worker to this job":"Add a superintendent to this job","Name",name->{
            JobBook next=copyBook(); JobBook.Person actor=next.currentPerson();
            JobBook.Person added=next.addPerson(actor,name,role);
            JobBook.Job selected=next.job(main.job.id);
            if(foreman){
                List<JobBook.Person> current=new ArrayList<>();
                for(int id:selected.foremen) current.add(next.person(id)); current.add(added);
                next.assignForemen(actor,selected,current);
            }else{
                List<JobBook.Person> current=new ArrayList<>();
                for(int id:selected.supers) current.add(next.person(id)); current.add(added);
                next.share(actor,selected,current);
            }
            save(next); refreshNavigation();
        });
    }
    /**
     * Deep copy through a Java serialization round trip; edits go to the copy so the live book is
     * replaced only after save succeeds.
     */
    private JobBook copyBook()throws IOException,ClassNotFoundException{
        ByteArrayOutputStream bytes=new ByteArrayOutputStream();
        try(ObjectOutputStream output=new ObjectOutputStream(bytes)){ output.writeObject(book); }
        try(ObjectInputStream input=new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
        { return (JobBook)input.readObject(); }
    }
    private void save(JobBook next)throws IOException{
        if(main.pilot!=null){
            // Connected accounts keep the book in memory and only remember the preferred job.
            JobBook.Job preferred=next.preferredJob(next.currentPerson()); if(preferred!=null) main.pilot.rememberJob(preferred.id);
            book=next; return; }
        // AtomicFile keeps the previous file until finishWrite. On an IOException, failWrite drops
        // the partial write, the old file stays, and the live book is not replaced.
        FileOutputStream output=catalog.startWrite();
        try{
            ObjectOutputStream serialized=new ObjectOutputStream(output); serialized.writeObject(next);
            serialized.flush(); catalog.finishWrite(output); book=next;
        }catch(IOException e){ catalog.failWrite(output); throw e; }
    }
    private void runConnected(Callable<Integer> work,IntConsumer applied){
        runConnected(work,applied,"Connect to the pilot server to change assignments.");
    }
    /**
     * Runs work on a new thread. On success it reloads the pilot book and then calls applied with
     * the returned id on the UI thread, unless the activity is destroyed or finishing. Any failure
     * shows an HttpError's own message, and otherwise offlineMessage.
     */
    private void runConnected(Callable<Integer> work,IntConsumer applied,String offlineMessage){
        new Thread(()->{
            try{ int result=work.call(); main.runOnUiThread(()->{
                if(main.isDestroyed()||main.isFinishing()) return;
                try{ refreshPilotBook(); applied.accept(result); }
                catch(IOException|JSONException e){ main.say("Could not reload jobs."); }
            }); }
            catch(Exception e){ main.runOnUiThread(()->{ if(!main.isDestroyed()) main.say(
                e instanceof PilotClient.HttpError?e.getMessage():offlineMessage); }); }
        }).start();
    }
}
