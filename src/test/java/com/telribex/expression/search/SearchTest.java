/*
 * Tests the search tab and SearchResult against the test server. A blank keyword only toasts, a
 * keyword is trimmed before being sent, and a hot word also opens results. A keyword with packages
 * lists 11 results and 6 recommends, and one without shows the no-result tip. Replies without data
 * give empty grids. The last test reaches the private hotwords field and getData() by reflection
 * and checks the cell layout for every count from 1 to 12.
 */
package com.telribex.expression.search;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import com.telribex.expression.Harness;
import com.telribex.expression.R;
import com.telribex.expression.main.MainActivity;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SearchTest extends Harness {

    @Test
    public void aKeywordOrAHotwordOpensTheResults() {
        MainActivity ma = start(MainActivity.class);
        GridView hotwords = (GridView) ma.findViewById(R.id.sgv_search_hotword);
        // Hot words are waited for because the grid fills only after the server replies.
        waitFor(() -> hotwords.getCount() > 0);
        EditText keyword = (EditText) ma.findViewById(R.id.et_search_edittext);
        // Tapping the search icon with an empty field must only toast content_no_empty.
        ma.findViewById(R.id.iv_search).performClick();
        assertEquals(ma.getString(R.string.content_no_empty), toast());
        // IME_ACTION_SEARCH must act like the icon, and " 小猫 " must arrive trimmed as "小猫".
        keyword.setText(" 小猫 ");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent intent = nextStarted(ma);
        assertEquals("小猫", intent.getStringExtra("keyword"));

        // The hot word grid holds padding cells with empty text, so the first cell with a real
        // word is tapped.
        for (int i = 0; i < hotwords.getCount(); i++) {
            if (!"".equals(((Map<?, ?>) hotwords.getAdapter().getItem(i)).get("text"))) {
                tapItem(hotwords, i);
                break;
            }
        }
        assertEquals(SearchResult.class.getName(), nextStarted(ma).getComponent().getClassName());

        // The results screen is started with the keyword Intent, not the one from the hot word.
        SearchResult result = start(SearchResult.class, intent);
        GridView found = (GridView) result.findViewById(R.id.sgv_search_result);
        waitFor(() -> found.getCount() == 11);
        assertEquals(6, ((GridView) result.findViewById(R.id.sgv_search_recommend)).getCount());
        assertEquals(View.GONE, result.findViewById(R.id.ll_search_no_result).getVisibility());
    }

    @Test
    public void aKeywordWithNoPackageShowsTheNoResultTip() {
        // The server has no package for "恐龙", so only recommends load and the tip must quote the
        // keyword.
        SearchResult result = start(SearchResult.class, "keyword", "恐龙");
        GridView recommends = (GridView) result.findViewById(R.id.sgv_search_recommend);
        waitFor(() -> recommends.getCount() == 6);
        assertEquals(View.VISIBLE, result.findViewById(R.id.ll_search_no_result).getVisibility());
        assertEquals("没有找到与“恐龙”相关的表情包", text(result.getWindow().getDecorView(), R.id.tv_search_no_result_tips));
    }

    @Test
    public void repliesWithoutHotwordsOrRecommendsShowNone() throws Exception {
        // A reply with code 0 and no data: once handled(search) holds, the hot word grid must stay
        // at 0.
        answerEveryCallWith("{\"code\":0}");
        Search search = host(new Search());
        GridView hotwords = (GridView) search.getView().findViewById(R.id.sgv_search_hotword);
        waitFor(() -> handled(search));
        assertEquals(0, hotwords.getCount());

        // An empty packages array must show the no-result tip with no recommends.
        answerEveryCallWith("{\"code\":0,\"data\":{\"packages\":[]}}");
        SearchResult result = start(SearchResult.class, "keyword", "恐龙");
        GridView recommends = (GridView) result.findViewById(R.id.sgv_search_recommend);
        waitFor(() -> result.findViewById(R.id.ll_search_no_result).getVisibility() == View.VISIBLE);
        assertEquals(0, recommends.getCount());
    }

    @Test
    public void hotwordsAreEachPlacedOnceInRowsOfFour() throws Exception {
        Search search = host(new Search());
        // The private field and method are opened so that hot word lists of any length can be fed
        // in directly.
        Field words = Search.class.getDeclaredField("hotwords");
        words.setAccessible(true);
        Method getData = Search.class.getDeclaredMethod("getData");
        getData.setAccessible(true);
        for (int n = 1; n <= 12; n++) {
            String[] hotwords = new String[n];
            for (int i = 0; i < n; i++) {
                hotwords[i] = "w" + i;
            }
            words.set(search, hotwords);
            // Each count is tried 40 times, so a layout that differs between calls is checked
            // across many outcomes.
            for (int run = 0; run < 40; run++) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> cells = (List<Map<String, Object>>) getData.invoke(search);
                List<Object> placed = new ArrayList<>();
                // Non-empty cells, in order, must equal the hot words exactly, so each word
                // appears once and in order. Every empty cell must carry the transparent drawable.
                for (Map<String, Object> cell : cells) {
                    if (!"".equals(cell.get("text"))) {
                        placed.add(cell.get("text"));
                    } else {
                        assertEquals(R.drawable.transparent, cell.get("img"));
                    }
                }
                assertEquals(List.of(hotwords), placed);
                // Each full row of four must hold one or two words. For example, 3 words need at
                // least two rows. A trailing partial row is not checked, since the loop stops when
                // row + 4 exceeds the size.
                for (int row = 0; row + 4 <= cells.size(); row += 4) {
                    int inRow = 0;
                    for (int k = row; k < row + 4; k++) {
                        inRow += "".equals(cells.get(k).get("text")) ? 0 : 1;
                    }
                    assertTrue(inRow == 1 || inRow == 2);
                }
            }
        }
    }
}
