/*
 * Covers the library's small UI helpers in one Robolectric activity. These are lazy adapters for
 * RecyclerView, ListView and ExpandableListView, swipe-to-remove adapters with an undo delay, and
 * scroll listeners for paging and direction. Also tested are the spinner, drawer, pager, seek bar,
 * tab and search listeners, the SwipeBack and AirView touch helpers and the AniColors background
 * animation. Time is driven by idling the paused main looper for exact amounts, so the
 * three-second undo and animation lengths are asserted at chosen instants. Touches are built as
 * MotionEvent sequences and dispatched straight to the views, which must be laid out first.
 */
package miveren.hlibs.android.list;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.*;
import android.widget.*;

import miveren.hlibs.R;
import miveren.hlibs.android.animators.AniColors;
import miveren.hlibs.android.simple.*;
import miveren.hlibs.android.touch.AirView;
import miveren.hlibs.android.touch.SwipeBack;
import miveren.hlibs.android.touch.Swipeable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {
    /**
     * One created, started and resumed activity hosts every view under test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Advances the main looper clock by ms and runs everything due by then, including delayed
     * posts and animation frames.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Gives the list a vertical linear layout manager, makes it the content view and idles 50 ms
     * so rows are laid out before they are counted or touched.
     */
    private RecyclerView show(RecyclerView rv) {
        rv.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(rv);
        idle(50);
        return rv;
    }

    private RecyclerView recycler(RecyclerView.Adapter<?> adapter) {
        RecyclerView rv = new RecyclerView(activity);
        rv.setAdapter(adapter);
        return show(rv);
    }

    /**
     * Strings item 0 to item n-1 in a new mutable list, so adapters can remove from it.
     */
    private static List<String> items(int n) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < n; i++) list.add("item " + i);
        return list;
    }

    private static TextView label(View row) {
        return row.findViewById(R.id.textView);
    }

    /** Drags a row leftwards across the list, as a finger does. */
    private static void swipeLeft(RecyclerView rv, int index) {
        View row = rv.getChildAt(index);
        // Starts at mid-height of the row, ten pixels inside the right edge.
        float y = row.getTop() + row.getHeight() / 2f, x = rv.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 28 pixels, 16 ms apart, take the finger 280 pixels left before the up
            // event at 176 ms.
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x - i * 28, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x - 280, y, 0));
        // 400 ms lets the swipe animation settle and the adapter react.
        idle(400);
    }

    @Test
    public void lazyAdaptersBindRows() {
        List<String> data = items(3);
        RecyclerView rv = recycler(new LazyCardViewAdapter<>(data, R.layout.hn_lazy_item_list,
                (holder, position, item) -> label(holder.itemView).setText(position + ":" + item)));
        assertEquals(3, rv.getChildCount());
        assertEquals("1:item 1", label(rv.getChildAt(1)).getText().toString());

        ListView parent = new ListView(activity);
        // Given the textView id, the adapter puts the item text there itself; the callback only
        // tags the view with its position and returns it.
        View row = new LazyListViewAdapter<>(activity, R.layout.hn_lazy_item_list, R.id.textView, data,
                (item, position, view, p) -> {
                    view.setTag(position);
                    return view;
                }).getView(2, null, parent);
        assertEquals("item 2", label(row).getText().toString());
        assertEquals(2, row.getTag());

        HashMap<String, List<String>> children = new HashMap<>();
        children.put("fruit", Arrays.asList("apple", "pear"));
        children.put("veg", Arrays.asList("kale"));
        // The group empty has no entry in children, so its count is 0, while veg has one child.
        LazyExpandableListAdapter<String> expandable = new LazyExpandableListAdapter<>(activity,
                Arrays.asList("fruit", "empty", "veg"), children, R.layout.hn_lazy_item_list, R.layout.hn_lazy_item_list,
                (child, view, group, position) -> {
                    label(view).setText(group + "/" + position + " " + child);
                    return view;
                }, (title, view, group) -> {
                    label(view).setText(title);
                    return view;
                });
        assertEquals(0, expandable.getChildrenCount(1));
        assertEquals(1, expandable.getChildrenCount(2));
        assertEquals("fruit", label(expandable.getGroupView(0, false, null, parent)).getText().toString());
        // The child callback receives group and child positions, so pear in group 0 at position 1
        // reads 0/1 pear.
        assertEquals("0/1 pear", label(expandable.getChildView(0, 1, true, null, parent)).getText().toString());
    }

    @Test
    public void swipeRemovesRow() {
        List<String> data = items(3);
        List<String> removed = new ArrayList<>();
        // The binder gets the list and position; removed receives each item as it leaves.
        Swipeable<String> adapter = new Swipeable<>(activity, data, R.layout.hn_lazy_item_list,
                (holder, list, position) -> label(holder.itemView).setText(list.get(position)), removed::add);
        RecyclerView rv = new RecyclerView(activity);
        // setSwipeable attaches the swipe handling to the list before it is shown.
        adapter.setSwipeable(rv);
        show(rv);
        swipeLeft(rv, 1);
        assertEquals(Collections.singletonList("item 1"), removed);
        // Without undo the swipe removes the row at once, and the backing list itself loses item
        // 1.
        assertEquals(Arrays.asList("item 0", "item 2"), data);

        // With undo: cancelled, then swiped again, the row goes 3 s after the second swipe.
        adapter.setUndoOn(true);
        adapter.pendingRemoval(0, null, 4);
        adapter.cancelRemove(0);
        idle(2000);
        // The first request was made 2000 ms earlier; had the cancel not stopped it, the row would
        // have gone at 3000 ms, before the check at 3500 ms.
        adapter.pendingRemoval(0, null, 4);
        idle(1500);
        assertEquals(2, data.size());
        idle(1500);
        // Three seconds after the second request item 0 is gone, leaving item 2.
        assertEquals(Collections.singletonList("item 2"), data);
    }

    @Test
    public void swipeWithUndoWaitsThreeSecondsAndCanBeCancelled() {
        List<String> data = items(3);
        List<String> removed = new ArrayList<>();
        SwipeableAdaptor<String> adapter = new SwipeableAdaptor<>(activity, data, R.layout.hn_lazy_item_list,
                (holder, item) -> label(holder.itemView).setText(item), removed::add);
        // Undo is on before attaching, so every swipe first marks the row pending.
        adapter.setUndoOn(true);
        RecyclerView rv = new RecyclerView(activity);
        adapter.setSwipeable(rv);
        show(rv);
        swipeLeft(rv, 0);
        swipeLeft(rv, 2);
        // Row 0 is already pending, so this swipe changes nothing.
        swipeLeft(rv, 0); // a row waiting for undo cannot be swiped again
        assertTrue(adapter.isPendingRemoval(0) && adapter.isPendingRemoval(2));
        // Cancelling by item, not by position, keeps item 2.
        adapter.cancelRemove("item 2");
        idle(1500);
        assertEquals(3, data.size());
        idle(1500);
        // Only item 0 reached the removal callback, three seconds after its swipe.
        assertEquals(Collections.singletonList("item 0"), removed);
        assertEquals(Arrays.asList("item 1", "item 2"), data);

        // Same cancel-then-retry timing as in swipeRemovesRow, now on positions in the shortened
        // list.
        adapter.pendingRemoval(0, null, 4);
        adapter.cancelRemove(0);
        idle(2000);
        adapter.pendingRemoval(0, null, 4); // swiped again
        idle(1500);
        assertEquals(2, data.size());
        idle(1500);
        assertEquals(Collections.singletonList("item 2"), data);
    }

    @Test
    public void endlessListenerAsksForNextPageNearTheEnd() {
        List<String> data = items(30);
        LazyCardViewAdapter<String> adapter = new LazyCardViewAdapter<>(data, R.layout.hn_lazy_item_list,
                (holder, position, item) -> label(holder.itemView).setText(item));
        RecyclerView rv = recycler(adapter);
        List<String> loads = new ArrayList<>();
        List<Boolean> far = new ArrayList<>();
        // The listener gets the layout manager, a consumer of booleans stored in far, and a page
        // callback receiving page number and item total.
        rv.addOnScrollListener(new EndlessRecyclerViewScrollListener((LinearLayoutManager) rv.getLayoutManager(),
                far::add, (page, total) -> loads.add(page + "/" + total)));
        rv.scrollBy(0, 200);
        // 200 pixels is not near the end of 30 rows, so no page is asked for.
        assertTrue(loads.isEmpty());
        rv.scrollBy(0, 10000);
        rv.scrollBy(0, -10); // still waiting for the list to grow
        // Reaching the end asks once for page 1 with 30 items; the small scroll back does not
        // repeat it while the count stays 30.
        assertEquals(Collections.singletonList("1/30"), loads);
        data.addAll(items(10));
        adapter.notifyDataSetChanged();
        idle(50);
        // Once the list grows to 40, reaching its new end asks for page 2.
        rv.scrollBy(0, 10000);
        assertEquals(Arrays.asList("1/30", "2/40"), loads);
        // The last boolean passed to far after the long scroll is true.
        assertEquals(true, far.get(far.size() - 1));
    }

    @Test
    public void lazyScrollFiresDownThenUp() throws Exception {
        // Forty rows with an empty binder give enough height to scroll both ways.
        RecyclerView rv = recycler(new LazyCardViewAdapter<>(items(40), R.layout.hn_lazy_item_list, (h, p, i) -> {
        }));
        List<String> events = new ArrayList<>();
        new LazyScrollRecycleView().addScrollEvent(rv, () -> events.add("down"), () -> events.add("up"));
        // Real time passes, not just looper time, before the first scroll, to get past the 500 ms
        // window.
        Thread.sleep(550);
        rv.scrollBy(0, 100);
        rv.scrollBy(0, 100);
        rv.scrollBy(0, -50); // within 500 ms of the last call: dropped
        assertEquals(Collections.singletonList("down"), events);
        Thread.sleep(550);
        // After another 550 ms an upward scroll is reported.
        rv.scrollBy(0, -50);
        assertEquals(Arrays.asList("down", "up"), events);
    }

    @Test
    public void spinnerSelectionAndSorting() {
        Spinner spinner = new Spinner(activity);
        activity.setContentView(spinner);
        List<Object> events = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, items(3));
        spinner.setAdapter(adapter);
        // ItemSelected passes the selected position to one callback and calls the other when
        // nothing is selected.
        spinner.setOnItemSelectedListener(new ItemSelected(events::add, () -> events.add("none")));
        idle(50);
        spinner.setSelection(2);
        idle(50);
        // Attaching the adapter selects position 0, reported before the explicit selection of 2.
        assertEquals(Arrays.asList(0, 2), events.subList(0, 2));
        adapter.clear();
        idle(50);
        // Emptying the adapter leaves nothing selected, which is reported last.
        assertEquals("none", events.get(events.size() - 1));

        List<SortableList> sorted = Arrays.asList(new SortableList(3, "c"), new SortableList(1, "a"), new SortableList(2, "b"));
        Collections.sort(sorted);
        // SortableList orders by its number and prints its text, so 3, 1, 2 sort to a, b, c.
        assertEquals("[a, b, c]", sorted.toString());
    }

    /**
     * A short fling at y 100: two moves at one and two thirds of the way, then the up event at 60
     * ms.
     */
    private static void fling(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        for (int i = 1; i <= 2; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 3, 100, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void swipeBackOnRightFlingFromLeftEdge() {
        View area = new FrameLayout(activity);
        activity.setContentView(area);
        List<String> backs = new ArrayList<>();
        area.setOnTouchListener(new SwipeBack(activity, () -> backs.add("back")));
        // A start at x 150 is not near the left edge, so the rightward fling is ignored.
        fling(area, 150, 300); // starts away from the edge
        fling(area, 90, 10); // leftwards
        assertTrue(backs.isEmpty());
        // From x 20 rightwards to 250 triggers the callback once.
        fling(area, 20, 250);
        assertEquals(1, backs.size());
        // Without a callback SwipeBack finishes the activity.
        area.setOnTouchListener(new SwipeBack(activity));
        fling(area, 20, 250);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void airViewReportsEnterAndLeave() {
        View view = new View(activity);
        List<String> events = new ArrayList<>();
        AirView.Init(v -> events.add("enter"), v -> events.add("leave"), view);
        // A touch down and up report enter and leave just as a mouse hover enter and exit do.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        for (int action : new int[]{MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_EXIT}) {
            MotionEvent hover = MotionEvent.obtain(0, 20, action, 1, 1, 0);
            hover.setSource(InputDevice.SOURCE_MOUSE);
            view.dispatchGenericMotionEvent(hover);
        }
        assertEquals(Arrays.asList("enter", "leave", "enter", "leave"), events);
    }

    @Test
    public void simpleListenersPassEventsOn() {
        List<Object> events = new ArrayList<>();
        // Each helper turns its listener into one callback; the final list shows the order in
        // which the events arrived.
        activity.registerReceiver(new LazyBroadcast(i -> events.add(i.getAction())), new IntentFilter("test.PING"));
        activity.sendBroadcast(new Intent("test.PING"));
        // The broadcast is delivered through the main looper, so it needs an idle.
        idle(10);

        DrawerLayout drawer = new DrawerLayout(activity);
        drawer.addView(new FrameLayout(activity));
        drawer.addView(new FrameLayout(activity), new DrawerLayout.LayoutParams(200, -1, GravityCompat.START));
        drawer.addDrawerListener(new LazyDrawerListener(() -> events.add("drawer")));
        activity.setContentView(drawer);
        idle(10);
        drawer.openDrawer(GravityCompat.START, false);
        idle(10);

        LazyPageChange pages = new LazyPageChange(events::add);
        // The first scroll report at page 0 with no offset counts as selecting page 0, and only
        // once, so two calls add a single 0.
        pages.onPageScrolled(0, 0f, 0); // a pager's first layout: page 0 counts as selected, once
        pages.onPageScrolled(0, 0f, 0);
        pages.onPageSelected(2);

        SeekBar seekBar = new SeekBar(activity);
        LazySeekbarChange seek = new LazySeekbarChange((bar, progress, fromUser) -> events.add("seek " + progress));
        seekBar.setOnSeekBarChangeListener(seek);
        // Only one seek event is recorded across the progress change and the stop of tracking.
        seekBar.setProgress(40);
        seek.onStopTrackingTouch(seekBar);

        TabLayout tabs = new TabLayout(activity);
        tabs.addTab(tabs.newTab().setText("A"));
        tabs.addTab(tabs.newTab().setText("B"));
        tabs.addOnTabSelectedListener(new LazyTabSelectedListener(tab -> events.add("tab " + tab.getText())));
        tabs.getTabAt(1).select();

        SearchView search = new SearchView(activity);
        search.setOnQueryTextListener(new OnQueryTextListener(q -> events.add("search " + q)));
        // Submitting the query passes its text to the callback.
        search.setQuery("ha noi", true);
        assertEquals(Arrays.asList("test.PING", "drawer", 0, 2, "seek 40", "tab B", "search ha noi"), events);
    }

    @Test
    public void aniColorsEndsOnTargetColor() {
        View view = new View(activity);
        // Animates from red to blue over 300 ms; 400 ms of looper time runs past the end.
        AniColors.init(Color.RED, Color.BLUE, view, 300);
        idle(400);
        assertEquals(Color.BLUE, ((ColorDrawable) view.getBackground()).getColor());
        // The resource form resolves the colour id through the activity and ends on white.
        AniColors.init(activity, android.R.color.white, view, 300);
        idle(400);
        assertEquals(Color.WHITE, ((ColorDrawable) view.getBackground()).getColor());
    }
}
