/*
 * Walks the package details screen through paging, liking, downloading, sharing and leaving. Each
 * effect is checked on the screen, on the test server through call(...), in external storage, and
 * on the personal tab of a MainActivity started first for that purpose. The second test covers two
 * first loads that come back without pictures: a network failure, and a reply whose packageInfo
 * holds only an id. A later pull must still fetch pictures.
 */
package com.telribex.expression.discovery;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TabHost;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.telribex.expression.Harness;
import com.telribex.expression.R;
import com.telribex.expression.category.CategoryDetails;
import com.telribex.expression.dialogfragment.ShareDialogFragment;
import com.telribex.expression.main.MainActivity;
import com.telribex.expression.personal.UsingTips;
import com.telribex.expression.utils.ExpressionApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExpressionDetailsTest extends Harness {

    @Test
    public void aPackageIsPagedLikedDownloadedAndShared() throws Exception {
        MainActivity ma = start(MainActivity.class);
        ExpressionDetails details = start(ExpressionDetails.class, "id", "1", "name", "开心小猫",
                "url", server.url() + "pic/smile.png", "flag", "CategoryDetails");
        View screen = details.getWindow().getDecorView();
        GridView items = (GridView) details.findViewById(R.id.sgv_expression_details);
        // The first page shows 16 of the package's 20 pictures, and the header labels must show
        // 100 downloads, 10 likes and 20 pictures in total.
        waitFor(() -> items.getCount() == 16);
        assertEquals("下载100次", text(screen, R.id.tv_expression_details_download_times));
        assertEquals("10人喜欢", text(screen, R.id.tv_expression_details_like_numbers));
        assertEquals("共20张", text(screen, R.id.tv_expression_details_page_numbers));
        PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) details.findViewById(R.id.ptrsv_expression_details);
        // One pull-up loads the remaining 4, bringing the grid to 20.
        pullUp(ptr);
        waitFor(() -> items.getCount() == 20);
        // While unreachable, a like click must only toast network_exception. After the url is
        // restored, a pull must report already_load_all and leave the count at 20.
        unreachable();
        details.findViewById(R.id.ll_expression_details_like).performClick();
        waitFor(() -> toast().equals(details.getString(R.string.network_exception)));
        ExpressionApplication.url = server.url();
        pullUp(ptr);
        waitFor(() -> toast().equals(details.getString(R.string.already_load_all)));
        assertEquals(20, items.getCount());

        // Liking moves the count from 10 to 11, and the server's packageDetail must then report
        // userLiked for package 1.
        details.findViewById(R.id.ll_expression_details_like).performClick();
        waitFor(() -> text(screen, R.id.tv_expression_details_i_like).equals("已喜欢"));
        assertEquals("11人喜欢", text(screen, R.id.tv_expression_details_like_numbers));
        assertTrue(call("packageDetail", new String[] { "id" }, new Object[] { 1 })
                .getJSONObject("data").getJSONObject("otherInfo").getBooleanValue("userLiked"));

        // Downloading moves the count from 100 to 101 and must leave 21 files in the package
        // folder, one more than the 20 pictures.
        details.findViewById(R.id.ll_expression_details_download).performClick();
        waitFor(() -> text(screen, R.id.tv_expression_details_download).equals("已下载"));
        assertEquals("下载101次", text(screen, R.id.tv_expression_details_download_times));
        File folder = new File(Environment.getExternalStorageDirectory(), "biaoqingji/开心小猫");
        assertEquals(21, folder.listFiles().length);
        // The download is recorded with imgID "1". It sets newinfo in the "setting" preferences,
        // the flag that drives the personal tab's red point.
        assertEquals("1", downloads().get(0).getImgID());
        assertTrue(ma.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("newinfo", false));
        ((TabHost) ma.findViewById(R.id.tabhost)).setCurrentTab(3);
        // The download grid is waited for because it need not exist as soon as tab 3 is chosen; it
        // must list the one package.
        waitFor(() -> ma.findViewById(R.id.sgv_download) != null);
        assertEquals(1, ((GridView) ma.findViewById(R.id.sgv_download)).getCount());
        assertEquals(101, call("packageDetail", new String[] { "id" }, new Object[] { 1 })
                .getJSONObject("data").getJSONObject("packageInfo").getIntValue("downloadCount"));

        // Index 17 lies on the second page, and its share url must be the server's pic/cool.png.
        tapItem(items, 17);
        ShareDialogFragment share = (ShareDialogFragment) dialog(details, "share");
        assertEquals(server.url() + "pic/cool.png", share.getArguments().getString("url"));

        share.getView().findViewById(R.id.tv_share_wechat).performClick();
        // The share is checked through the last log entry under tag WXAPI, which must end with
        // "image" and the picture url.
        List<ShadowLog.LogItem> shared = ShadowLog.getLogsForTag("WXAPI");
        assertTrue(shared.get(shared.size() - 1).msg.endsWith("image " + server.url() + "pic/cool.png"));

        details.findViewById(R.id.tv_expression_details_use_tips).performClick();
        Intent tips = nextStarted(details);
        // The usage-tips screen is told which screen opened it through the flag extra
        // "ExpressionDetails".
        assertEquals("ExpressionDetails", tips.getStringExtra("flag"));
        UsingTips usingTips = start(UsingTips.class, tips);
        usingTips.findViewById(R.id.tv_using_tips_back).performClick();
        assertTrue(usingTips.isFinishing());
        // Back must start CategoryDetails, matching the flag extra given at start. That activity
        // is declared LAUNCH_SINGLE_TASK, so Android brings an existing instance forward instead
        // of stacking a new one.
        details.findViewById(R.id.tv_expression_details_back).performClick();
        ComponentName back = nextStarted(details).getComponent();
        assertEquals(CategoryDetails.class.getName(), back.getClassName());
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, details.getPackageManager().getActivityInfo(back, 0).launchMode);
    }

    @Test
    public void detailsThatFailedOrCameWithoutItemsAreAskedForAgain() throws Exception {
        // The first load fails. After that, every call answers with a packageInfo holding only an
        // id and an empty otherInfo.
        unreachable();
        ExpressionDetails details = start(ExpressionDetails.class, "id", "1", "name", "开心小猫",
                "url", server.url() + "pic/smile.png", "flag", "CategoryDetails");
        waitFor(() -> toast().equals(details.getString(R.string.network_exception)));
        answerEveryCallWith("{\"code\":0,\"data\":{\"packageInfo\":{\"id\":\"1\"},\"otherInfo\":{}}}");
        details.findViewById(R.id.ll_expression_details_download).performClick();
        View screen = details.getWindow().getDecorView();
        // The download click must still lead to a shown reply, and the page-count label ends at
        // zero pictures.
        waitFor(() -> text(screen, R.id.tv_expression_details_page_numbers).equals("共0张"));
        ExpressionApplication.url = server.url();
        pullUp((PullToRefreshBase<?>) details.findViewById(R.id.ptrsv_expression_details));
        GridView items = (GridView) details.findViewById(R.id.sgv_expression_details);
        // After the url is restored, a pull must fetch pictures. Four is what the first test's
        // pull added after the first 16 of 20.
        waitFor(() -> items.getCount() == 4);
    }
}
