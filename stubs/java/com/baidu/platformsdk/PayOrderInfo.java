/* Stand-in for the Baidu game SDK (sign-in and billing): the order that pay is given. */
package com.baidu.platformsdk;

/**
 * Holds the order values given to its setters; toString joins them all into one line for logging.
 */
public class PayOrderInfo {

	private String cooperatorOrderSerial;
	private String productName;
	private int ratio;
	private long totalPriceCent;
	private String extInfo;

	public void setCooperatorOrderSerial(String cooperatorOrderSerial) {
		this.cooperatorOrderSerial = cooperatorOrderSerial;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setRatio(int ratio) {
		this.ratio = ratio;
	}

	public void setTotalPriceCent(long totalPriceCent) {
		this.totalPriceCent = totalPriceCent;
	}

	public void setExtInfo(String extInfo) {
		this.extInfo = extInfo;
	}

	@Override
	public String toString() {
		return "order=" + cooperatorOrderSerial + " product=" + productName + " ratio=" + ratio + " cents=" + totalPriceCent + " ext=" + extInfo;
	}
}
