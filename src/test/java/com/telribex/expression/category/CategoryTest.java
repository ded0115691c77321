/*
 * Exercises the category screens against the server that each test starts. It covers opening a
 * category from MainActivity, paging with pull-up, a retry after a failed pull, a reload after
 * leaving mid-request, and an unknown id. Tests drive real gestures, let the main looper run
 * through the Harness helpers, and check counts, toasts and started intents.
 */
package com.telribex.expression.category;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.telribex.expression.Harness;
import com.telribex.expression.R;
import com.telribex.expression.discovery.ExpressionDetails;
import com.telribex.expression.main.MainActivity;
import com.telribex.expression.utils.ExpressionApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class CategoryTest extends Harness {

    private CategoryDetails openFirstCategory(MainActivity ma) {
        GridView categories = (GridView) ma.findViewById(R.id.sgv_category);
        // The server lists three categories. Tapping the first must start CategoryDetails, which
        // is then launched with that same intent, since Robolectric only records it.
        waitFor(() -> categories.getCount() == 3);
        tapItem(categories, 0);
        Intent intent = nextStarted(ma);
        assertEquals(CategoryDetails.class.getName(), intent.getComponent().getClassName());
        return start(CategoryDetails.class, intent);
    }

    @Test
    public void aCategoryShowsItsPackagesPageByPageEachWithADownload() throws Exception {
        MainActivity ma = start(MainActivity.class);
        CategoryDetails details = openFirstCategory(ma);
        assertEquals("搞笑", text(details.getWindow().getDecorView(), R.id.tv_category_details_title));
        GridView grid = (GridView) details.findViewById(R.id.sgv_category_details);
        // The first page holds 18 packages and the second adds 4, for 22 in all; a third pull adds
        // nothing and shows already_load_all.
        waitFor(() -> grid.getCount() == 18);
        PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) details.findViewById(R.id.ptrsv_category_details);
        pullUp(ptr);
        waitFor(() -> grid.getCount() == 22);
        // The tip view must be gone once packages are listed.
        assertEquals(View.GONE, details.findViewById(R.id.tv_category_details_tip).getVisibility());
        pullUp(ptr);
        waitFor(() -> toast().equals(details.getString(R.string.already_load_all)));
        assertEquals(22, grid.getCount());

        tapItem(grid, 0);
        Intent open = nextStarted(details);
        assertEquals(ExpressionDetails.class.getName(), open.getComponent().getClassName());
        // Package details open with flag "CategoryDetails" and the item's id as a string.
        assertEquals("CategoryDetails", open.getStringExtra("flag"));
        Object id = ((Map<?, ?>) grid.getAdapter().getItem(0)).get("id");
        assertEquals(String.valueOf(id), open.getStringExtra("id"));

        // Clicking the download view of a fresh cell for item 0 must add one download row whose
        // imgID equals that item's id.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_category_details_sgv_download).performClick();
        waitFor(() -> downloads().size() == 1);
        assertEquals(String.valueOf(id), downloads().get(0).getImgID());
    }

    @Test
    public void aFailedPullAsksForTheSamePageAgain() throws Exception {
        CategoryDetails details = openFirstCategory(start(MainActivity.class));
        GridView grid = (GridView) details.findViewById(R.id.sgv_category_details);
        waitFor(() -> grid.getCount() == 18);
        // The next page request goes to a closed port, which must bring up network_exception.
        unreachable();
        PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) details.findViewById(R.id.ptrsv_category_details);
        pullUp(ptr);
        waitFor(() -> toast().equals(details.getString(R.string.network_exception)));
        ExpressionApplication.url = server.url();
        // Waits for the failed refresh to end before pulling again.
        waitFor(() -> !ptr.isRefreshing());
        pullUp(ptr);
        // Reaching 22 shows that the retry asked for page two again rather than skipping it.
        waitFor(() -> grid.getCount() == 22);
    }

    @Test
    public void aLoadCancelledByLeavingIsSentAgainOnReturn() throws Exception {
        Intent intent = new Intent().putExtra("id", "1").putExtra("name", "搞笑");
        ActivityController<CategoryDetails> controller = Robolectric.buildActivity(CategoryDetails.class, intent).setup();
        GridView grid = (GridView) controller.get().findViewById(R.id.sgv_category_details);
        waitFor(() -> grid.getCount() == 18);
        PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) controller.get().findViewById(R.id.ptrsv_category_details);
        // A server that never replies keeps the pull pending.
        List<String> requests = answerEveryCallWith(null);
        pullUp(ptr);
        waitFor(() -> requests.size() == 1);
        ExpressionApplication.url = server.url();
        // Leaving and returning must resend the pending page to the working server and end the
        // refresh.
        controller.pause().stop();
        controller.restart().start().resume();
        waitFor(() -> grid.getCount() == 22 && !ptr.isRefreshing());
    }

    @Test
    public void anUnknownCategoryIsAFailedRequest() {
        start(CategoryDetails.class, "id", "99", "name", "x");
        // An id the server doesn't know must show the failed-request toast.
        waitFor(() -> toast().equals("请求失败"));
    }
}
