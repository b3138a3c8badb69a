// Stand-in for Firebase Dynamic Links' DynamicLink (com.google.firebase.dynamiclinks, firebase-dynamic-links):
// a long dynamic link, built locally as the domain prefix with the deep link ("link") and the Android
// parameters ("apn", "amv") as query parameters. No server shortens it: the short link is the long one.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {
	static final String LINK_PARAM = "link";

	private final Uri uri;

	private DynamicLink(Uri uri) {
		this.uri = uri;
	}

	public Uri getUri() {
		return uri;
	}

	public static final class Builder {
		private Uri link;
		private String domainUriPrefix;
		private AndroidParameters androidParameters;
		private Uri longLink;

		Builder() {
		}

		public Builder setLink(Uri link) {
			this.link = link;
			return this;
		}

		public Builder setDomainUriPrefix(String domainUriPrefix) {
			this.domainUriPrefix = domainUriPrefix;
			return this;
		}

		public Builder setAndroidParameters(AndroidParameters androidParameters) {
			this.androidParameters = androidParameters;
			return this;
		}

		public Builder setLongLink(Uri longLink) {
			this.longLink = longLink;
			return this;
		}

		public DynamicLink buildDynamicLink() {
			if (domainUriPrefix == null || link == null) {
				throw new IllegalArgumentException("A dynamic link needs a domain URI prefix and a link");
			}
			Uri.Builder builder = Uri.parse(domainUriPrefix).buildUpon().appendQueryParameter(LINK_PARAM, link.toString());
			if (androidParameters != null) {
				builder.appendQueryParameter("apn", androidParameters.packageName)
						.appendQueryParameter("amv", String.valueOf(androidParameters.minimumVersion));
			}
			return new DynamicLink(builder.build());
		}

		public Task<ShortDynamicLink> buildShortDynamicLink() {
			// Without setLongLink this stub fails even when a prefix and link are set, while
			// Firebase Dynamic Links shortens the link built from those parameters.
			if (longLink == null) {
				return Tasks.forException(new IllegalArgumentException("No long link to shorten"));
			}
			final Uri shortLink = longLink;
			return Tasks.forResult(new ShortDynamicLink() {
				@Override
				public Uri getShortLink() {
					return shortLink;
				}
			});
		}
	}

	public static final class AndroidParameters {
		private final String packageName;
		private final int minimumVersion;

		private AndroidParameters(String packageName, int minimumVersion) {
			this.packageName = packageName;
			this.minimumVersion = minimumVersion;
		}

		public static final class Builder {
			private final String packageName;
			private int minimumVersion;

			public Builder(String packageName) {
				this.packageName = packageName;
			}

			public Builder setMinimumVersion(int minimumVersion) {
				this.minimumVersion = minimumVersion;
				return this;
			}

			public AndroidParameters build() {
				return new AndroidParameters(packageName, minimumVersion);
			}
		}
	}
}
