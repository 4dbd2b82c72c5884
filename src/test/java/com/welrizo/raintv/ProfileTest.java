/*
 * Signs in through the VK and Facebook links of the offline profile using App.signIn. It then
 * checks the profile dialog, the sign-in surviving a second App.start, logging out, the profile's
 * outbound link and posting comments. Success, error and a user the channel refuses are each
 * produced only by the redirect URL passed in. Profile checks read the latest dialog, so each one
 * must come right after the step that opened it.
 */
package com.welrizo.raintv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11 to 16: profile, sign-in, staying signed in, log out, profile link, posting a comment. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * The name label ends in a comma. The icon is identified by the drawable resource it was
	 * created from, one for VK and one for Facebook.
	 */
	private static void assertProfile(String name, String city, int icon) throws Exception {
		Dialog profile = App.latestDialog();
		assertTrue(profile.isShowing());
		assertEquals(name + ",", App.text(profile, R.id.profileNameTextView));
		assertEquals(city, App.text(profile, R.id.profileInfoTextView));
		ImageView image = (ImageView) profile.findViewById(R.id.imageView);
		assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	/**
	 * The offline profile is recognised by a vk_connect view being present and both sign-in links
	 * being visible. The null check comes first because the latest dialog may have another layout.
	 */
	private static boolean offlineProfileShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog.isShowing() && dialog.findViewById(R.id.vk_connect) != null
				&& dialog.findViewById(R.id.vk_connect).isShown() && dialog.findViewById(R.id.facebook_connect).isShown();
	}

	/** The profile button shows the offline profile with its VK and Facebook links. */
	private static void assertSignedOutProfile(RainTVActivity activity) throws Exception {
		App.pult(activity, R.id.btn_profile);
		// latestDialog idles the main looper so the profile dialog is built before it is
		// inspected.
		App.latestDialog();
		assertTrue(offlineProfileShown());
	}

	@Test
	public void signedOutProfileOffersVkAndFacebook() throws Exception {
		RainTVActivity activity = App.start().get();
		assertSignedOutProfile(activity);
	}

	/**
	 * Signs in through a link of the offline profile, then restarts: the profile shows both times.
	 * The redirect's credential is written to no log.
	 */
	private static void assertSignInKept(int link, String redirectUrl, String credential, String successUrl,
			String name, String city, int icon) throws Exception {
		RainTVActivity activity = App.start().get();
		Intent page = App.signIn(activity, link, redirectUrl);
		// The page opened must be WebViewActivity, and its url extra must carry the network's
		// success URL as redirect_uri.
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("url").contains("redirect_uri=" + successUrl));
		// The logout button exists only in the signed-in profile, so waiting for it waits for the
		// profile to load.
		App.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.logout) != null);
		assertProfile(name, city, icon);
		// No log message may contain the credential taken from the redirect.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains(credential));
		}

		RainTVActivity restarted = App.start().get();
		// Either flag is enough, since only one network was signed in.
		App.waitFor(() -> restarted.isVkAuthorized() || restarted.isFacebookConnected());
		App.pult(restarted, R.id.btn_profile);
		assertProfile(name, city, icon);
	}

	@Test
	public void vkSignInShowsTheProfileAndIsKeptAfterARestart() throws Exception {
		// The credential is the access_token value in the fragment of VK_REDIRECT.
		assertSignInKept(R.id.vk_connect, App.VK_REDIRECT, "vk-token", Auth.VK_SUCCESS_URL, "Анна Смирнова", "Москва",
				R.drawable.profile_icon_vk);
	}

	@Test
	public void facebookSignInShowsTheProfileAndIsKeptAfterARestart() throws Exception {
		// The Facebook redirect carries its code in the query string rather than in a fragment.
		assertSignInKept(R.id.facebook_connect, "https://www.facebook.com/connect/login_success.html?code=fb-code",
				"fb-code", Auth.FACEBOOK_SUCCESS_URL, "Борис Иванов", "Санкт-Петербург", R.drawable.profile_icon_fb);
	}

	@Test
	public void aRedirectWithAnErrorLeavesTheAppSignedOut() throws Exception {
		RainTVActivity activity = App.start().get();
		// The fragment carries an error and no token, so nothing may be stored.
		App.signIn(activity, R.id.vk_connect, "https://oauth.vk.com/blank.html#error=access_denied&error_reason=user_denied");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isVkAuthorized());
		assertEquals("", App.prefs().getString("vk_token", ""));
		assertSignedOutProfile(activity);
	}

	@Test
	public void logoutClearsTheSignInForGood() throws Exception {
		RainTVActivity activity = App.start().get();
		App.signInVk(activity, App.VK_REDIRECT);
		// The logout button of the signed-in profile.
		App.latestDialog().findViewById(R.id.logout).performClick();
		App.waitFor(() -> offlineProfileShown() && !activity.isVkAuthorized());
		// With the default set to "-", reading "" shows that logout stored an empty token rather
		// than removing the key.
		assertEquals("", App.prefs().getString("vk_token", "-"));

		// A new activity must also come up signed out.
		RainTVActivity restarted = App.start().get();
		assertSignedOutProfile(restarted);
	}

	@Test
	public void itsbetaLinkOpensTheBrowser() throws Exception {
		RainTVActivity activity = App.start().get();
		App.signInVk(activity, App.VK_REDIRECT);
		// The link must open a browser through ACTION_VIEW with the fixed URL.
		App.latestDialog().findViewById(R.id.itsbetaLink).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://itsbeta.com/ru/", browser.getDataString());
	}

	/** The comments dialog's add-comment handler, then the text typed and OK pressed. */
	private static void postComment(RainTVActivity activity, String text) throws Exception {
		GuideAndCommentsTest.openComments(activity);
		// The add button opens an AlertDialog with a text field, and OK posts what was typed. The
		// idle delivers the result.
		RainTVActivity.commentsDialog.findViewById(R.id.addCommentButton).performClick();
		AlertDialog post = (AlertDialog) App.latestDialog();
		((TextView) post.findViewById(R.id.comment_post_text)).setText(text);
		post.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void signedInUserPostsACommentThatComesFirst() throws Exception {
		RainTVActivity activity = App.start().get();
		App.signInVk(activity, App.VK_REDIRECT);
		// The text has an ampersand and Cyrillic letters, and it must come back unchanged at the
		// end of the first row.
		postComment(activity, "Привет & спасибо за эфир");
		assertEquals(activity.getString(R.string.successPostComment), ShadowToast.getTextOfLatestToast());
		// After a successful post the comments list is shown again.
		assertTrue(App.latestDialog().findViewById(R.id.commentsListView).isShown());

		// Reopening loads page 1, where the new comment is first.
		ListView comments = GuideAndCommentsTest.openComments(activity);
		assertTrue(comments.getItemAtPosition(0).toString().endsWith("\nПривет & спасибо за эфир"));
	}

	@Test
	public void emptyCommentGetsTheServersRefusal() throws Exception {
		RainTVActivity activity = App.start().get();
		App.signInVk(activity, App.VK_REDIRECT);
		postComment(activity, "");
		// The error toast is formatted with an empty first argument, the status 400 and the
		// server's message.
		assertEquals(String.format(activity.getString(R.string.errorPostComment), "", 400, "Пустой комментарий"),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aUserTheChannelRefusesCannotComment() throws Exception {
		RainTVActivity activity = App.start().get();
		// This redirect gives user_id "anonymous" and expires_in 0, a user the channel server
		// refuses.
		App.signInVk(activity, "https://oauth.vk.com/blank.html#access_token=t&expires_in=0&user_id=anonymous");
		GuideAndCommentsTest.openComments(activity);
		RainTVActivity.commentsDialog.findViewById(R.id.addCommentButton).performClick();
		// The refusal shows as a toast, and no post dialog opens.
		assertEquals("Ошибка авторизации на сервере телеканала.", ShadowToast.getTextOfLatestToast());
		assertFalse(App.latestDialog() instanceof AlertDialog);
	}
}
