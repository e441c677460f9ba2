/*
 * Robolectric tests of three listener singletons that the game's C++ side drives: terms, sharing
 * and Play Games. Each test calls into a listener, then reads back through NativeJournal the
 * native callbacks that the shadows recorded, as the argument lists of each call in order, so the
 * expected lists assume the journal starts empty for each test. Results that may come from posted
 * work are checked after idle(), and the activity controller steps through the lifecycle to see
 * when the Play Games singleton survives.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;

import org.cocos2dx.cpp.natives.NativeJournal;
import org.cocos2dx.cpp.offers.TermsSDKLifecycleListener;
import org.cocos2dx.cpp.playgames.PlayGamesLifecycleListener;
import org.cocos2dx.cpp.share.ShareAppLifecycleListener;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;

public class TermsShareAndPlayGamesTest extends AppTestCase {
    @Test
    public void showTermsReportsTheAgeResultWhicheverComesFirst() {
        TermsSDKLifecycleListener terms = TermsSDKLifecycleListener.getInstance();
        // The instance that native code reaches must be the very one the test drives.
        assertSame(terms, TermsSDKLifecycleListener.getJniInstance());

        terms.showTerms();
        terms.ageVerificationCriteriaMet();
        terms.showTerms();

        // Trace: the first showTerms, with no age result yet, reports false;
        // ageVerificationCriteriaMet reports true by itself; the second showTerms, after the
        // result, reports true again, giving three calls.
        assertEquals(Arrays.asList(Arrays.<Object>asList(false), Arrays.<Object>asList(true),
                Arrays.<Object>asList(true)), NativeJournal.calls("termsFinishedCallback"));
    }

    @Test
    public void pendingTermsDialogHoldsTheReportUntilTheResultArrives() {
        TermsSDKLifecycleListener terms = TermsSDKLifecycleListener.getInstance();
        terms.ageVerificationPendingDialogDisplay();

        // While the pending dialog is shown, showTerms reports nothing even after idle(); only the
        // later not-met result produces the single false.
        terms.showTerms();
        idle();
        assertTrue(NativeJournal.calls("termsFinishedCallback").isEmpty());
        terms.ageVerificationCriteriaNotMet();

        assertEquals(Arrays.asList(Arrays.<Object>asList(false)), NativeJournal.calls("termsFinishedCallback"));
    }

    @Test
    public void shareSendsAPictureFromTheWritablePathOrReportsFailure() throws Exception {
        ShareAppLifecycleListener share = ShareAppLifecycleListener.getInstance();
        File picture = new File(Cocos2dxHelper.getCocos2dxWritablePath(), "shot.png");
        // createNewFile gives false if the file already exists, so this also requires a writable
        // path without shot.png.
        assertTrue(picture.createNewFile());

        // An empty name and a file absent from the writable path start no activity, and each gives
        // one false shareCallback.
        share.shareIntentWithPicture("", "text");
        share.shareIntentWithPicture("missing.png", "text");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        share.shareIntentWithPicture("shot.png", "my score");
        idle();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/*", sent.getType());
        assertEquals("my score", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(picture), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // The storage permission that the share asked for is denied.
        activity.onRequestPermissionsResult(82491, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        // Order: false for the empty name, false for the missing file, true for the sent picture,
        // false for the denied permission.
        assertEquals(Arrays.asList(Arrays.<Object>asList(false), Arrays.<Object>asList(false),
                Arrays.<Object>asList(true), Arrays.<Object>asList(false)), NativeJournal.calls("shareCallback"));
    }

    @Test
    public void playGamesIsLoggedButNotAuthenticatedAndIsRenewedAfterDestroy() {
        PlayGamesLifecycleListener playGames = PlayGamesLifecycleListener.getInstance();
        // Progress is reported while logged in but not fully authenticated, and the test expects
        // no exception.
        assertTrue(playGames.isLogged());
        assertFalse(playGames.isFullyAuthenticated());
        playGames.reportAchievementProgress("first_win", 100f);

        // Pause, stop, restart, start and resume keep the same singleton; only destroy makes
        // getInstance hand back a new object.
        controller.pause().stop().restart().start().resume().pause().stop();
        assertSame(playGames, PlayGamesLifecycleListener.getInstance());
        controller.destroy();
        assertFalse(playGames == PlayGamesLifecycleListener.getInstance());
    }
}
