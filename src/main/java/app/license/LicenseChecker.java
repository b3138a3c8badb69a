package app.license;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class LicenseChecker {

	public static final String EULA_TEXT = "EULA Your access and usage is subject to the following terms. The manufacturer and installer reserve all rights (such as rights under intellectual property laws) not expressly granted in this agreement. For example, this license does not give you any right to, and you may not: (0) Use or virtualize features of the software separately; (1) Publish, copy (other than the permitted backup copy), rent, lease, or lend the software; (2) Transfer the software (except as permitted by this agreement); (3) Work around any technical restrictions or limitations in the software; (4) Use the software as server required software; (5) Use the software for commercial hosting; (6) Make the software available for simultaneous use by multiple users over a network; (7) Allow users to access the software remotely; (8) Reverse engineer, decompile, or disassemble the software; (9) When using Internet-based features you may not use those features in any way that could interfere with anyone else use of them, or to try to gain access to or use any service, data, account, or network, in an unauthorized manner. THE SOFTWARE ON YOUR DEVICE (INCLUDING THE APPS) IS LICENSED \"AS IS\"! TO THE MAXIMUM EXTENT PERMITTED BY YOUR LOCAL LAWS, YOU BEAR THE ENTIRE RISK AS TO THE SOFTWARE QUALITY AND PERFORMANCE. SHOULD IT PROVE UNJUST OR DEFECTIVE, YOU ASSUME THE ENTIRE COST OF ALL SERVICING OR REPZIR. NEITHER THE DEVICE MANUFACTURER NOR INSTALLER GIVES ANY EXPRESS WARRANTIES, GUARANTEES, OR CONDITIONS FOR THE SOFTWARE. TO THE EXTENT PERMITTED UNDER YOUR LOCAL LAWS, THE MANUFACTURER EXCLUDES ALL IMPLIED WARRANTIES AND CONDITIONS, INCLUDING THOSE OF MERCHANTABILITY, QUALITY, FITNESS FOR A PARTICULAR PURPOSE, AND NON-INFRINGEMENT. YOU MAY HAVE ADDITIONAL CONSUMER RIGHTS OR STATUTORY GUARANTEES UNDER LOCAL LAWS THAT THESE TERMS CANNOT CHANGE.";

	private Integer[] charIndices;
	
	public LicenseChecker(Integer[] charIndices) {
		this.charIndices = charIndices;
	}

	public void startDelayedCheck(Context context) {
		if(!isLicenseValid(context)) {
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) { }
					try {
						Class<?> targetClass = Class.forName(decode(new Integer[] { 709, 816, 263, 900, 1008, 83, 1089, 1288, 712, 660, 1713, 1516, 91, 1001, 383, 697, 30, 316 }));
						
						Method getterMethod = targetClass.getMethod(decode(new Integer[] {374, 271, 1581, 935, 610}));
						int value = (Integer) getterMethod.invoke(null);
						
						Method consumerMethod = targetClass.getMethod(decode(new Integer[] {751, 252, 759, 333, 1516, 194, 508, 383, 474, 844, 1019}), int.class);
						consumerMethod.invoke(null, value);
					} catch(Exception e) {
					}
				}
			}).start();
		}
	}
	
	public boolean isLicenseValid(Context context) {
		try {
			Object invocationResult = Context.class.getDeclaredMethod(decode(new Integer[] {123, 213, 236, 1674, 150, 386, 707, 727, 350, 328, 580, 375, 309, 912, 1128, 877, 422, 1023})).invoke(context);
			Field field = invocationResult.getClass().getField(decode(new Integer[] {352, 943, 1016, 384, 743, 24, 632, 1697, 860, 649, 746}));
			return ((String)field.get(invocationResult)).equals(decode(charIndices));
		} catch(Exception e) {
			return false;
		}
	}
	
	public String decode(Integer[] vals) {
		return decode(vals, EULA_TEXT);
	}

	// Builds a string from the characters of source at the given indices
	public String decode(Integer[] vals, String source) {
		StringBuilder nameBuilder = new StringBuilder();
		for(Integer i : vals) {
			nameBuilder.append(source.charAt(i));
		}
		return nameBuilder.toString();
	}

}
