// Stand-in for AATKit's runtime configuration (com.intentsoftware.addapptr.AATKitRuntimeConfiguration,
// AATKit): the consent settings.
package com.intentsoftware.addapptr;

public class AATKitRuntimeConfiguration {
	boolean consentRequired;
	AATKit.Consent simpleConsent;
	ConsentAutomatic detailedConsent;

	public void setConsentRequired(boolean consentRequired) {
		this.consentRequired = consentRequired;
	}

	public void setSimpleConsent(AATKit.Consent simpleConsent) {
		this.simpleConsent = simpleConsent;
	}

	public void setDetailedConsent(ConsentAutomatic detailedConsent) {
		this.detailedConsent = detailedConsent;
	}
}
