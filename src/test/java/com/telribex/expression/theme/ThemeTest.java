/*
 * Tests themes: the theme list, ThemeDetailActivity, and Mine's two favourite lists, a sticker
 * grid and a theme list. A favourited theme must show up in the list and in Mine, and removing
 * favourites from Mine must shrink its lists. The tests also check paging in Mine, replies without
 * themes, and ThemeDetailActivity asking for a page again after a failure or after the screen is
 * left and resumed. answerEveryCallWith supplies fixed replies and returns the request bodies,
 * which the tests inspect.
 */
package com.telribex.expression.theme;

import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telribex.expression.Harness;
import com.telribex.expression.R;
import com.telribex.expression.dialogfragment.ShareEmojiDialogFragment;
import com.telribex.expression.personal.Mine;
import com.telribex.expression.utils.ExpressionApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ThemeTest extends Harness {

    @Test
    public void aThemeIsOpenedAndFavouritedThenListedInMine() {
        Theme theme = host(new Theme());
        ListView themes = (ListView) theme.getView().findViewById(R.id.list_view);
        // The list shows 3 themes, and item 1's title must be passed on in the Intent.
        waitFor(() -> themes.getCount() == 3);
        tapItem(themes, 1);
        Intent intent = nextStarted(theme.getActivity());
        assertEquals("萌宠派对", intent.getStringExtra("title"));

        ThemeDetailActivity detail = start(ThemeDetailActivity.class, intent);
        GridView stickers = (GridView) detail.findViewById(R.id.scroll_grid_view);
        waitFor(() -> stickers.getCount() == 4);
        ImageView heart = (ImageView) detail.findViewById(R.id.iv_love);
        // The detail's heart goes from icon_31 to icon_30, and the list's adapter item 1 must then
        // carry favorite true.
        assertEquals(R.drawable.icon_31, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();
        waitFor(() -> shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.icon_30);
        assertEquals(true, ((Map<?, ?>) themes.getAdapter().getItem(1)).get("favorite"));
        // After the detail finishes, the list's row 1 must redraw its favourite mark as icon_30.
        detail.finish();
        waitFor(() -> shadowOf(((ImageView) themes.getChildAt(1).findViewById(R.id.iv_theme_item_favorite))
                .getDrawable()).getCreatedFromResId() == R.drawable.icon_30);

        // Sticker 2302 is favourited directly on the server, so Mine's sticker grid must hold
        // exactly one.
        call("favoriteEmoji", new String[] { "emojiId" }, new Object[] { 2302 });
        Mine mine = host(new Mine());
        waitFor(() -> mine.getActivity().findViewById(R.id.scroll_grid_view) != null);
        GridView myStickers = (GridView) mine.getActivity().findViewById(R.id.scroll_grid_view);
        waitFor(() -> myStickers.getCount() == 1);
        ListView myThemes = ((PullToRefreshListView) mine.getActivity().findViewById(R.id.list_view)).getRefreshableView();
        // The wait also checks that item 1 is a Map, the first data row after whatever the list
        // holds at position 0.
        waitFor(() -> myThemes.getAdapter().getCount() > 0 && myThemes.getAdapter().getItem(1) instanceof Map);
        assertEquals("萌宠派对", ((Map<?, ?>) myThemes.getAdapter().getItem(1)).get("title"));

        // Unfavouriting the sticker from Mine's share dialog must remove it from the grid.
        tapItem(myStickers, 0);
        ((ShareEmojiDialogFragment) dialog(mine.getActivity(), "share")).getView()
                .findViewById(R.id.iv_share_favorite).performClick();
        waitFor(() -> myStickers.getCount() == 0);
        // Unfavouriting the theme in a detail opened from Mine must leave the list with only its
        // header and footer views.
        tapItem(myThemes, 1);
        ThemeDetailActivity mineDetail = start(ThemeDetailActivity.class, nextStarted(mine.getActivity()));
        mineDetail.findViewById(R.id.iv_love).performClick();
        waitFor(() -> myThemes.getCount() == myThemes.getHeaderViewsCount() + myThemes.getFooterViewsCount());
    }

    @Test
    public void myListsPageAndReloadFromTheirFirstPage() throws Exception {
        // 19 favourite stickers on the server: the first page shows 18, and the 19th needs a
        // pull-up.
        for (int id = 101; id <= 119; id++) {
            call("favoriteEmoji", new String[] { "emojiId" }, new Object[] { id });
        }
        Mine mine = host(new Mine());
        waitFor(() -> mine.getActivity().findViewById(R.id.scroll_grid_view) != null);
        GridView myStickers = (GridView) mine.getActivity().findViewById(R.id.scroll_grid_view);
        waitFor(() -> myStickers.getCount() == 18);
        PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) mine.getActivity().findViewById(R.id.pull_to_refresh_scroll_view);
        // A pull-down reloads from the first page before the failing pull-up.
        pullDown(ptr);
        // The pull-up fails with network_exception. After the url is restored, the next pull must
        // add the 19th sticker.
        unreachable();
        pullUp(ptr);
        waitFor(() -> toast().equals(mine.getString(R.string.network_exception)) && !ptr.isRefreshing());
        ExpressionApplication.url = server.url();
        pullUp(ptr);
        waitFor(() -> myStickers.getCount() == 19);
        // Unfavouriting the first sticker must drop the grid from 19 to 18.
        tapItem(myStickers, 0);
        ((ShareEmojiDialogFragment) dialog(mine.getActivity(), "share")).getView()
                .findViewById(R.id.iv_share_favorite).performClick();
        waitFor(() -> myStickers.getCount() == 18);

        PullToRefreshBase<?> themes = (PullToRefreshBase<?>) mine.getActivity().findViewById(R.id.list_view);
        // Every reply now has data without themes. Each pull must send exactly one request, and
        // the second must still ask for page 2.
        List<String> requests = answerEveryCallWith("{\"code\":0,\"data\":{}}");
        pullUp(themes);
        waitFor(() -> requests.size() == 1 && !themes.isRefreshing());
        pullUp(themes);
        waitFor(() -> requests.size() == 2);
        assertTrue(requests.get(1).contains("\"page\":2"));
    }

    @Test
    public void aThemeListWithoutThemesIsEmpty() throws Exception {
        // A reply with data but no themes must leave the list with no rows once handled(theme)
        // holds.
        answerEveryCallWith("{\"code\":0,\"data\":{}}");
        Theme theme = host(new Theme());
        ListView themes = (ListView) theme.getView().findViewById(R.id.list_view);
        waitFor(() -> handled(theme));
        assertEquals(0, themes.getCount());
    }

    @Test
    public void aThemeDetailLoadsEachPageOnceAndAgainAfterAFailureOrALeave() throws Exception {
        // With null as the reply, the first request is only counted. The url is then restored
        // before the screen is stopped.
        List<String> requests = answerEveryCallWith(null);
        Intent intent = new Intent().putExtra("id", "2").putExtra("title", "萌宠派对");
        ActivityController<ThemeDetailActivity> controller = Robolectric.buildActivity(ThemeDetailActivity.class, intent).setup();
        ThemeDetailActivity detail = controller.get();
        waitFor(() -> requests.size() == 1);
        ExpressionApplication.url = server.url();
        // The screen is stopped and restarted, and on return it must load its 4 stickers, so a
        // failed first load is asked for again.
        controller.pause().saveInstanceState(new Bundle()).stop();
        controller.restart().start().resume();
        GridView stickers = (GridView) detail.findViewById(R.id.scroll_grid_view);
        waitFor(() -> stickers.getCount() == 4);
        PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) detail.findViewById(R.id.pull_to_refresh_scroll_view);
        // The first pull runs against the real server and must finish refreshing before the
        // network failure starts.
        pullUp(ptr);
        waitFor(() -> !ptr.isRefreshing());
        // The pull while unreachable must toast network_exception and end the refresh.
        unreachable();
        pullUp(ptr);
        waitFor(() -> toast().equals(detail.getString(R.string.network_exception)) && !ptr.isRefreshing());
        // A code 1 reply: the pull must still ask for page 2, and the grid must stay at 4, so
        // neither the earlier pull nor the failure moved the page on.
        List<String> pulls = answerEveryCallWith("{\"code\":1}");
        pullUp(ptr);
        waitFor(() -> pulls.size() == 1);
        assertTrue(pulls.get(0).contains("\"page\":2"));
        assertEquals(4, stickers.getCount());
    }
}
