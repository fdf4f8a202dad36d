package unnamed;

/**
 * How many times one ad was shown since the counts were last sent or cleared.
 */
public final class ImpressionCount {
	public int adId;
	public int count;

	public ImpressionCount(int adId, int count) {
		this.adId = adId;
		this.count = count;
	}
}
