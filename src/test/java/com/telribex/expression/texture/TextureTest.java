/*
 * Tests the sticker grid on MainActivity. It checks paging by pull-up 18 at a time, and
 * favouriting then unfavouriting a sticker from its share dialog, seen in the adapter item, on the
 * server through myFavoriteEmoji and in the heart drawn on the cell. It also checks that after a
 * failed pull the next pull fetches page 2 and not a later one.
 */
package com.telribex.expression.texture;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.telribex.expression.Harness;
import com.telribex.expression.R;
import com.telribex.expression.dialogfragment.ShareAppDialogFragment;
import com.telribex.expression.dialogfragment.ShareEmojiDialogFragment;
import com.telribex.expression.main.MainActivity;
import com.telribex.expression.more.MoreActivity;
import com.telribex.expression.utils.ExpressionApplication;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TextureTest extends Harness {

    @SuppressWarnings("unchecked")
    private static Map<String, Object> item(GridView grid, int position) {
        return (Map<String, Object>) grid.getAdapter().getItem(position);
    }

    /** The favourite mark drawn on the cell shown for position. */
    private static int mark(GridView grid, int position) {
        // getChildAt counts only laid-out children, so the first visible position is subtracted.
        // Position 20 with position 0 first visible is child 20.
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        // The shadow reports which drawable resource the image was made from: icon_30 when
        // favourited, icon_31 when not.
        return shadowOf(((ImageView) cell.findViewById(R.id.iv_emoji_sgv_favorite)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void stickersPageOnPullUpAndAreFavouritedFromTheShareDialog() {
        MainActivity ma = start(MainActivity.class);
        GridView grid = (GridView) ma.findViewById(R.id.scroll_grid_view);
        waitFor(() -> grid.getCount() == 18);
        pullUp((PullToRefreshBase<?>) ma.findViewById(R.id.pull_to_refresh_scroll_view));
        waitFor(() -> grid.getCount() == 36);

        // Index 20 lies on the second page, and on this screen the share dialog must show the
        // favourite heart.
        tapItem(grid, 20);
        ShareEmojiDialogFragment share = (ShareEmojiDialogFragment) dialog(ma, "share");
        View heart = share.getView().findViewById(R.id.iv_share_favorite);
        assertEquals(View.VISIBLE, heart.getVisibility());
        heart.performClick();
        // The item's favorite becomes true, and the first entry of the server's favourites must be
        // this sticker's id.
        waitFor(() -> Boolean.TRUE.equals(item(grid, 20).get("favorite")));
        assertEquals(item(grid, 20).get("id"),
                call("myFavoriteEmoji", null, null).getJSONObject("data").getJSONArray("emojiList")
                        .getJSONObject(0).get("id"));
        // The cell's mark is checked after the dialog is dismissed, and must become icon_30.
        share.dismiss();
        waitFor(() -> mark(grid, 20) == R.drawable.icon_30);
        // A second tap and heart click must undo it: favorite false, no favourites on the server
        // and mark icon_31.
        tapItem(grid, 20);
        ((ShareEmojiDialogFragment) dialog(ma, "share")).getView().findViewById(R.id.iv_share_favorite).performClick();
        waitFor(() -> Boolean.FALSE.equals(item(grid, 20).get("favorite")));
        assertTrue(call("myFavoriteEmoji", null, null).getJSONObject("data").getJSONArray("emojiList").isEmpty());
        waitFor(() -> mark(grid, 20) == R.drawable.icon_31);

        ma.findViewById(R.id.iv_more).performClick();
        assertEquals(MoreActivity.class.getName(), nextStarted(ma).getComponent().getClassName());
        ma.findViewById(R.id.iv_share).performClick();
        assertTrue(dialog(ma, "share_app") instanceof ShareAppDialogFragment);
    }

    @Test
    public void afterAFailedPullTheSamePageIsPulledAgain() throws Exception {
        MainActivity ma = start(MainActivity.class);
        GridView grid = (GridView) ma.findViewById(R.id.scroll_grid_view);
        waitFor(() -> grid.getCount() == 18);
        // The pull fails with network_exception. The url is restored and the refresh must end
        // before the next pull.
        unreachable();
        PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) ma.findViewById(R.id.pull_to_refresh_scroll_view);
        pullUp(ptr);
        waitFor(() -> toast().equals(ma.getString(R.string.network_exception)));
        ExpressionApplication.url = server.url();
        waitFor(() -> !ptr.isRefreshing());
        pullUp(ptr);
        waitFor(() -> grid.getCount() == 36);
        // Item 18, the first of the second page, must match the first id of the server's page 2 of
        // size 18, so the failed pull did not move the page on.
        Object secondPage = call("newIndex", new String[] { "page", "pageSize" }, new Object[] { 2, 18 })
                .getJSONObject("data").getJSONArray("indexList").getJSONObject(0).get("id");
        assertEquals(secondPage, item(grid, 18).get("id"));
    }
}
