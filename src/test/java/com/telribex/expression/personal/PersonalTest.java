/*
 * Covers the personal tab's downloaded and liked pages and the DownloadedDetails screen.
 * personalTab() is the shared setup: it likes package 2 on the server, builds MainActivity through
 * the controller kept in main, switches to tab 3 and downloads the liked package from its cell. It
 * returns once downloads() holds one record. The tests then delete from the grid or from
 * DownloadedDetails and check the record, folder and both pages. They also check that likes made
 * elsewhere reach the liked page even after the activity is recreated.
 */
package com.telribex.expression.personal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;

import com.telribex.expression.Harness;
import com.telribex.expression.R;
import com.telribex.expression.dialogfragment.ShareDialogFragment;
import com.telribex.expression.discovery.ExpressionDetails;
import com.telribex.expression.main.MainActivity;
import com.telribex.expression.more.MoreActivity;
import com.telribex.expression.utils.ExpressionApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PersonalTest extends Harness {

    /**
     * Passing null as convertView makes the adapter build a new cell from its current item, so the
     * label reflects the adapter's data and not a child already laid out.
     */
    private static String downloadLabel(GridView liked) {
        return text(liked.getAdapter().getView(0, null, liked), R.id.tv_category_details_sgv_download);
    }

    /**
     * Kept so tests can pause, resume or recreate the same MainActivity that personalTab() built.
     */
    private ActivityController<MainActivity> main;

    /** Likes package 2 and opens the personal tab, with its downloaded and liked pages. */
    private MainActivity personalTab() {
        // The like is made on the server before the activity exists, so the liked page's first
        // load must show exactly this one package.
        call("like", new String[] { "packageId" }, new Object[] { 2 });
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity ma = main.get();
        ((TabHost) ma.findViewById(R.id.tabhost)).setCurrentTab(3);
        // Both grids are waited for because neither need exist as soon as tab 3 is chosen.
        waitFor(() -> ma.findViewById(R.id.sgv_i_like) != null && ma.findViewById(R.id.sgv_download) != null);
        GridView liked = (GridView) ma.findViewById(R.id.sgv_i_like);
        waitFor(() -> liked.getCount() == 1);
        assertEquals("下载", downloadLabel(liked));
        // The download button is clicked on a cell built from the adapter, and the wait then ends
        // on the first download record.
        liked.getAdapter().getView(0, null, liked).findViewById(R.id.tv_category_details_sgv_download).performClick();
        waitFor(() -> downloads().size() == 1);
        return ma;
    }

    @Test
    public void downloadsAreListedAndDeletedAndLikedOnesMarked() throws Exception {
        MainActivity ma = personalTab();
        GridView liked = (GridView) ma.findViewById(R.id.sgv_i_like);
        GridView downloadedGrid = (GridView) ma.findViewById(R.id.sgv_download);
        // After the download, the liked cell's label must change from "下载" to "已下载", and the
        // downloaded grid must list one package.
        waitFor(() -> downloadLabel(liked).equals("已下载"));
        assertEquals(1, downloadedGrid.getCount());
        File folder = new File(downloads().get(0).getPath());
        assertTrue(folder.isDirectory());

        tapItem(downloadedGrid, 0);
        Intent open = nextStarted(ma);
        assertEquals(DownloadedDetails.class.getName(), open.getComponent().getClassName());
        // Tapping the downloaded package must open DownloadedDetails with imgID "2", the id of the
        // liked package.
        assertEquals("2", open.getStringExtra("imgID"));

        // Deleting asks for confirmation first. After the positive button, the record and folder
        // must be gone, the grid empty and the liked cell back to "下载".
        downloadedGrid.getAdapter().getView(0, null, downloadedGrid).findViewById(R.id.tv_download_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> downloads().isEmpty());
        assertFalse(folder.exists());
        assertEquals(0, downloadedGrid.getCount());
        assertEquals("下载", downloadLabel(liked));

        ma.findViewById(R.id.tv_personal_more).performClick();
        assertEquals(MoreActivity.class.getName(), nextStarted(ma).getComponent().getClassName());
    }

    @Test
    public void aDownloadedPackageShowsItsPicturesAndIsDeletedWithItsFiles() throws Exception {
        MainActivity ma = personalTab();
        File folder = new File(downloads().get(0).getPath());
        // The Intent is built by hand from the download record: its id, imgID "2", a file url of
        // its image and the folder path.
        Intent intent = new Intent().putExtra("id", downloads().get(0).getId()).putExtra("imgID", "2")
                .putExtra("name", "难过小猫").putExtra("url", "file:///" + downloads().get(0).getImgurl())
                .putExtra("path", folder.getPath());
        // The 5 pictures must be listed straight away, before the failed network call's toast, so
        // the grid is filled from the folder and not from the server.
        unreachable();
        DownloadedDetails details = start(DownloadedDetails.class, intent);
        View screen = details.getWindow().getDecorView();
        GridView pictures = (GridView) details.findViewById(R.id.sgv_expression_details);
        assertEquals(5, pictures.getCount());
        assertEquals("共5张", text(screen, R.id.tv_expression_details_page_numbers));
        waitFor(() -> toast().equals(details.getString(R.string.network_exception)));
        // With the server back, the first like click must leave the package liked at 12. The
        // second click, further down, must unlike it back to 11 and empty the liked page on
        // MainActivity.
        ExpressionApplication.url = server.url();
        details.findViewById(R.id.ll_downloaded_details_like).performClick();
        waitFor(() -> text(screen, R.id.tv_downloaded_details_like_numbers).equals("12人喜欢"));
        assertEquals("已喜欢", text(screen, R.id.tv_downloaded_details_i_like));

        tapItem(pictures, 0);
        ShareDialogFragment share = (ShareDialogFragment) dialog(details, "share");
        // The share url must be a file url of a png whose path segment after biaoqingji/ begins
        // with %, that is, percent-encoded.
        assertTrue(share.getArguments().getString("url").matches("file:///.*/biaoqingji/%.*\\.png"));
        ImageView shown = (ImageView) share.getView().findViewById(R.id.iv_share_img);
        // Waits until an actual bitmap 64 pixels wide is shown in the preview, not just any
        // drawable.
        waitFor(() -> shown.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 64);
        share.getView().findViewById(R.id.tv_share_wechat).performClick();
        List<ShadowLog.LogItem> shared = ShadowLog.getLogsForTag("WXAPI");
        String sent = shared.get(shared.size() - 1).msg;
        File picture = new File(sent.substring(sent.indexOf("image file://") + "image file://".length()));
        assertTrue(picture.isFile());
        assertEquals(folder, picture.getParentFile());

        details.findViewById(R.id.ll_downloaded_details_like).performClick();
        waitFor(() -> text(screen, R.id.tv_downloaded_details_i_like).equals("喜欢"));
        assertEquals("11人喜欢", text(screen, R.id.tv_downloaded_details_like_numbers));
        assertShowsEmpty((GridView) ma.findViewById(R.id.sgv_i_like));

        details.findViewById(R.id.tv_expression_details_use_tips).performClick();
        assertEquals(UsingTips.class.getName(), nextStarted(details).getComponent().getClassName());

        // Deleting from the details screen also confirms first. It removes the record and folder
        // and finishes the screen.
        details.findViewById(R.id.ll_downloaded_details_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> downloads().isEmpty());
        assertFalse(folder.exists());
        assertTrue(details.isFinishing());
        // The downloaded grid must be empty once MainActivity is paused and resumed.
        main.pause().resume();
        assertShowsEmpty((GridView) ma.findViewById(R.id.sgv_download));
    }

    @Test
    public void aRecreatedPersonalTabStillRefreshesItsLikedPage() {
        personalTab();
        // The activity is recreated, and tab 3 of the new instance must again list the one liked
        // package.
        main.recreate();
        MainActivity ma = main.get();
        ((TabHost) ma.findViewById(R.id.tabhost)).setCurrentTab(3);
        waitFor(() -> ma.findViewById(R.id.sgv_i_like) != null);
        GridView liked = (GridView) ma.findViewById(R.id.sgv_i_like);
        waitFor(() -> liked.getCount() == 1);
        // Liking package 1 from ExpressionDetails, opened with flag "MainActivity", must grow the
        // recreated liked page from 1 to 2 with no manual refresh.
        ExpressionDetails details = start(ExpressionDetails.class, "id", "1", "name", "开心小猫",
                "url", server.url() + "pic/smile.png", "flag", "MainActivity");
        waitFor(() -> text(details.getWindow().getDecorView(), R.id.tv_expression_details_i_like).equals("喜欢"));
        details.findViewById(R.id.ll_expression_details_like).performClick();
        waitFor(() -> liked.getCount() == 2);
    }

    /**
     * The grid must be hidden, and the view with id empty found through the grid's parent must be
     * visible.
     */
    private static void assertShowsEmpty(GridView grid) {
        waitFor(() -> grid.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, ((View) grid.getParent()).findViewById(R.id.empty).getVisibility());
    }
}
