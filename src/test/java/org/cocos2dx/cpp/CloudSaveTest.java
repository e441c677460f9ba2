/*
 * Drives the cloud-save dialogs of CloudSaveLifecycleListener by clicking buttons of whichever
 * dialog was shown last. It checks what upload and download do to the local save, the server and
 * the game. Uploads are refused until initCloudSaveTime has run, and when CloudOption has no user
 * id. A download over a changed local save asks before replacing it. Further tests cover dialogs
 * on a recreated activity, the exit dialog, and moving save files to and from the cloud directory.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import example.publisher.CloudSaveServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.cpp.natives.NativeJournal;
import org.cocos2dx.cpp.playgames.CloudSaveLifecycleListener;
import org.cocos2dx.cpp.utils.CloudOption;
import org.cocos2dx.cpp.utils.ConfirmDialog;
import org.cocos2dx.cpp.utils.ProgressDialog;
import org.cocos2dx.hellocpp.R;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CloudSaveTest extends AppTestCase {
    /**
     * Acts on the most recent dialog, so each click depends on which dialog opened last. The
     * clicked dialog is returned so its text and state can be read after it closes.
     */
    private static Dialog click(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
        return dialog;
    }

    private static String text(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    private File saveFile(String content) throws Exception {
        // The save name that upload and download use, in the activity's files directory.
        File save = new File(activity.getFilesDir(), "pc2.atgsave");
        Files.write(save.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return save;
    }

    @Test
    public void cloudMenuRefusesUploadBeforePlayTimeAndWithoutLogin() throws Exception {
        CloudSaveLifecycleListener cloud = CloudSaveLifecycleListener.getInstance();
        saveFile("level 7");
        cloud.showCloudSaveDialog();
        Dialog menu = ShadowDialog.getLatestDialog();
        // In this menu the cancel button is the download button and confirm is the upload button.
        assertEquals("存档下载", text(menu, R.id.btn_cancel));
        assertEquals("存档上传", text(menu, R.id.btn_confirm));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.confirm_close).getVisibility());

        // Upload before initCloudSaveTime closes the menu and only shows the play-time toast.
        click(R.id.btn_confirm);
        assertFalse(menu.isShowing());
        assertEquals("游玩时间过短，无法使用云存功能。", ShadowToast.getTextOfLatestToast());

        cloud.initCloudSaveTime();
        cloud.showCloudSaveDialog();
        // Confirm on the menu, then confirm on the dialog that follows. With no user id the login
        // toast appears, no loading dialog stays open, and nothing is stored for a null user.
        click(R.id.btn_confirm);
        click(R.id.btn_confirm);
        assertEquals("请登录", ShadowToast.getTextOfLatestToast());
        assertFalse(ProgressDialog.getInstance(activity).isShowing());
        assertNull(CloudSaveServer.download(null, "pc2.atgsave"));
    }

    @Test
    public void loggedInUploadIsBroughtBackByDownloadAndSyncedToTheGame() throws Exception {
        CloudSaveLifecycleListener cloud = CloudSaveLifecycleListener.getInstance();
        // A user id set directly counts as logged in.
        CloudOption.getInstance(activity).userId = "player1";
        File save = saveFile("level 7");

        cloud.showCloudSaveDialog();
        // Download before any upload: a loading dialog is shown and then closed again.
        click(R.id.btn_cancel);
        click(R.id.btn_confirm);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        cloud.initCloudSaveTime();
        cloud.showCloudSaveDialog();
        click(R.id.btn_confirm);
        click(R.id.btn_confirm);
        assertFalse(ProgressDialog.getInstance(activity).isShowing());
        // Upload stores the file's exact bytes under the user id.
        assertArrayEquals("level 7".getBytes(StandardCharsets.UTF_8), CloudSaveServer.download("player1", "pc2.atgsave"));

        // The local save now differs from the cloud copy, so the download has to replace it.
        saveFile("level 1");
        cloud.showCloudSaveDialog();
        click(R.id.btn_cancel);
        click(R.id.btn_confirm);
        // The third click confirms the question whether to fetch the cloud save; click returns
        // that dialog so its message can be read afterwards.
        Dialog askUseCloud = click(R.id.btn_confirm);
        assertEquals("该账号有存档记录，需要下载云端存档到本地吗？", text(askUseCloud, R.id.confirm_msg_id));
        // Runs the queued download so the file and the game callback can be checked.
        idle();

        assertEquals("level 7", new String(Files.readAllBytes(save.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, NativeJournal.calls("syncCloudCallback").size());
    }

    @Test
    public void cloudDialogsShowOnTheRecreatedActivityAndTheSharedDialogTakesNewText() {
        CloudSaveLifecycleListener cloud = CloudSaveLifecycleListener.getInstance();
        CloudOption.getInstance(activity).userId = "player2";
        CloudSaveServer.upload("player2", "pc2.atgsave", "level 3".getBytes(StandardCharsets.UTF_8));
        cloud.showCloudSaveDialog();
        // Closes the menu through its close icon before the activity is recreated.
        click(R.id.confirm_close);

        controller.recreate();
        AppActivity recreated = controller.get();
        cloud.showCloudSaveDialog();
        // The menu and the follow-up dialog are built on the new activity, not the destroyed one.
        assertSame(recreated, shownOn(click(R.id.btn_cancel)));
        click(R.id.btn_confirm);
        assertFalse(ProgressDialog.getInstance(recreated).isShowing());
        assertSame(recreated, shownOn(ShadowDialog.getLatestDialog()));

        ConfirmDialog shared = ConfirmDialog.getInstance(recreated);
        // Reusing the shared dialog with only a message, one label and one listener replaces its
        // text. It also hides the cancel button and close icon that the menu showed.
        shared.initParam("other", null, "ok", null, v -> shared.dismiss(), null);
        shared.show();
        assertEquals("other", text(shared, R.id.confirm_msg_id));
        assertEquals(View.GONE, shared.findViewById(R.id.btn_cancel).getVisibility());
        assertEquals(View.GONE, shared.findViewById(R.id.confirm_close).getVisibility());
    }

    @Test
    public void exitDialogAsksToQuitAndCancelClosesIt() {
        CloudSaveLifecycleListener.getInstance().showExitDialog();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals("是否退出游戏？", text(exit, R.id.confirm_msg_id));
        assertEquals("退出", text(exit, R.id.btn_confirm));
        assertEquals(View.GONE, exit.findViewById(R.id.confirm_close).getVisibility());

        ((Button) exit.findViewById(R.id.btn_cancel)).performClick();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void saveFilesMoveToAndFromTheCloudDirectory() throws Exception {
        CloudSaveLifecycleListener cloud = CloudSaveLifecycleListener.getInstance();
        File save = saveFile("first");
        File inCloud = new File(cloud.getCloudDirectory(), "pc2.atgsave");

        cloud.moveFileToCloud(save.getPath(), true);
        assertTrue(cloud.isFileInCloud("pc2.atgsave"));
        saveFile("second");
        // A second move with false leaves the cloud copy from the first move unchanged.
        cloud.moveFileToCloud(save.getPath(), false);
        assertEquals("first", new String(Files.readAllBytes(inCloud.toPath()), StandardCharsets.UTF_8));

        File restored = new File(activity.getFilesDir(), "restored");
        // Moving back writes the cloud content to the given path and deletes the cloud copy.
        cloud.moveFileFromCloud(restored.getPath(), false);
        assertEquals("first", new String(Files.readAllBytes(restored.toPath()), StandardCharsets.UTF_8));
        assertFalse(inCloud.exists());

        File created = new File(activity.getFilesDir(), "created");
        // With no cloud copy left, the target is still created, empty.
        cloud.moveFileFromCloud(created.getPath(), false);
        assertTrue(created.exists());
        assertEquals(0, created.length());

        // A missing file queues no write, so the conflict check does not wait for one.
        cloud.writeCloudFile(new File(activity.getFilesDir(), "missing").getPath());
        assertFalse(cloud.isFileInConflict(inCloud.getPath()));

        // A queued write gives its permit back when it ends, so the conflict check returns.
        cloud.writeCloudFile(save.getPath());
        // Runs on another thread with a 5 s limit, so a permit that never returns fails the test
        // instead of hanging it.
        FutureTask<Boolean> conflict = new FutureTask<>(() -> cloud.isFileInConflict(inCloud.getPath()));
        new Thread(conflict).start();
        assertFalse(conflict.get(5, TimeUnit.SECONDS));
    }
}
