package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import valmeMex.valmeMex.R;

/**
 * Launches Android intents for mail, SMS, phone and generic text sharing. Each is-predicate checks
 * a case-sensitive scheme prefix, and its matching share method opens the URL.
 */
public final class ShareManager {
    private ShareManager() {
    }

	private static final String SHARE_CHOOSER_TITLE = "Share";
	private static final String MAIL_PROTOCOL = "mailto:";
	private static final String TELEPHONE_PROTOCOL = "tel:";
	private static final String SMS_PROTOCOL = "sms:";

	public static boolean isMailtoUrl(String urlString) {
		return urlString.startsWith(MAIL_PROTOCOL);
	}

	/**
	 * Uri.fromParts encodes the address as the scheme-specific part. SENDTO with a mailto URI
	 * limits the choices to mail apps, which are shown in a chooser titled "Share".
	 */
	public static void shareWithEmail(Context context, String mailto, String subject, String body) {
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", mailto, null));
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, body);
		context.startActivity(Intent.createChooser(i, SHARE_CHOOSER_TITLE));
	}

	public static boolean isSmsUrl(String urlString) {
		return urlString.startsWith(SMS_PROTOCOL);
	}

	/**
	 * The whole sms: URL, including any number, is passed unchanged to whichever app handles VIEW.
	 */
	public static void shareWithSms(Context context, String smsUrl) {
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.setData(Uri.parse(smsUrl));
		context.startActivity(sendIntent);
	}

	public static boolean isTelUrl(String urlString) {
		return urlString.startsWith(TELEPHONE_PROTOCOL);
	}

	/**
	 * VIEW on a tel: URI opens the dialer with the number filled in, without placing the call.
	 */
	public static void shareWithTelephone(Context context, String telephoneNumberUrl) {
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.setData(Uri.parse(telephoneNumberUrl));
		context.startActivity(sendIntent);
	}

	/**
	 * Unlike shareWithEmail, the chooser title here comes from the share_with string resource.
	 */
	public static void shareWithAnyApp(Context context, String subject, String text) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(sharingIntent, context.getResources().getString(R.string.share_with)));
	}
}
