// Stand-in for Play Core's SplitInstallRequest (com.google.android.play.core.splitinstall, play core):
// the split modules to install.
package com.google.android.play.core.splitinstall;

import java.util.ArrayList;
import java.util.List;

public class SplitInstallRequest {
	final List<String> modules = new ArrayList<String>();

	private SplitInstallRequest() {
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private final SplitInstallRequest request = new SplitInstallRequest();

		private Builder() {
		}

		public Builder addModule(String moduleName) {
			request.modules.add(moduleName);
			return this;
		}

		public SplitInstallRequest build() {
			return request;
		}
	}
}
