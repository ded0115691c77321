/*
 * Drives the discovery grid and the package details it opens against the test server. It checks
 * paging by pull-up, the package id handed on through the started Intent, and the share dialog for
 * a package picture. The other two tests cover recovery. A pull that fails on the network, or that
 * gets a reply with code 1, must let a later pull still reach the same 29 packages. A details
 * screen whose first load failed must still load its pictures on a pull.
 */
package com.telribex.expression.discovery;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.telribex.expression.Harness;
import com.telribex.expression.R;
import com.telribex.expression.dialogfragment.ShareEmojiDialogFragment;
import com.telribex.expression.utils.ExpressionApplication;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;

public class DiscoveryActivityTest extends Harness {

    @Test
    public void packagesFromTheIndexOpenTheirItems() {
        DiscoveryActivity discovery = start(DiscoveryActivity.class);
        GridView grid = (GridView) discovery.findViewById(R.id.sgv_discovery_1);
        // The first page holds 18 packages and one pull-up brings the total to 29, so index 28 is
        // the last package on the second page, whose id must be "1".
        waitFor(() -> grid.getCount() == 18);
        pullUp((PullToRefreshBase<?>) discovery.findViewById(R.id.ptrsv_discovery));
        waitFor(() -> grid.getCount() == 29);
        assertEquals("开心小猫", ((Map<?, ?>) grid.getAdapter().getItem(28)).get("name"));

        tapItem(grid, 28);
        Intent intent = nextStarted(discovery);
        assertEquals("1", intent.getStringExtra("id"));
        ExpressionDetailActivity details = start(ExpressionDetailActivity.class, intent);
        GridView items = (GridView) details.findViewById(R.id.sgv_expression_details);
        waitFor(() -> items.getCount() == 20);
        tapItem(items, 0);
        // A package picture's share dialog gets type "old_emoji" and the picture id 101, and keeps
        // its favourite heart hidden, unlike stickers on the texture screen.
        ShareEmojiDialogFragment share = (ShareEmojiDialogFragment) dialog(details, "share");
        assertEquals("old_emoji", share.getArguments().getString("type"));
        assertEquals(101, share.getArguments().getInt("id"));
        assertEquals(View.GONE, share.getView().findViewById(R.id.iv_share_favorite).getVisibility());
    }

    @Test
    public void aFailedOrRefusedPullAsksForTheSamePageAgain() throws Exception {
        DiscoveryActivity discovery = start(DiscoveryActivity.class);
        GridView grid = (GridView) discovery.findViewById(R.id.sgv_discovery_1);
        waitFor(() -> grid.getCount() == 18);
        PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) discovery.findViewById(R.id.ptrsv_discovery);
        // From here the test expects the network_exception toast, and the refresh must end before
        // the next pull; ExpressionApplication.url is set back to server.url() only before the
        // third pull.
        unreachable();
        pullUp(ptr);
        waitFor(() -> toast().equals(discovery.getString(R.string.network_exception)) && !ptr.isRefreshing());
        // A reply with code 1 must give fail_request instead; the third pull must still reach
        // exactly 29, so neither failed pull may have moved the page on.
        answerEveryCallWith("{\"code\":1}");
        pullUp(ptr);
        waitFor(() -> toast().equals(discovery.getString(R.string.fail_request)) && !ptr.isRefreshing());
        ExpressionApplication.url = server.url();
        pullUp(ptr);
        waitFor(() -> grid.getCount() == 29);
    }

    @Test
    public void aPullAfterAFailedFirstLoadLoadsThePackage() throws Exception {
        // The first load fails at start, so the grid has nothing until the pull made after the url
        // is restored.
        unreachable();
        ExpressionDetailActivity details = start(ExpressionDetailActivity.class, "id", "1", "name", "开心小猫");
        waitFor(() -> toast().equals(details.getString(R.string.network_exception)));
        ExpressionApplication.url = server.url();
        pullUp((PullToRefreshBase<?>) details.findViewById(R.id.ptrsv_expression_details));
        GridView items = (GridView) details.findViewById(R.id.sgv_expression_details);
        waitFor(() -> items.getCount() == 20);
    }
}
